/*
 * Ends a flash that failed: closes the GATT connection, deletes the temp files and reports the
 * error to the listener.
 */
package unnamed;

import java.util.function.Consumer;

public class FlashErrorConsumer implements Consumer<String> {
    private final MicrobitFlasher flasher;
    private final FlashListener listener;

    public FlashErrorConsumer(MicrobitFlasher flasher, FlashListener listener) {
        this.flasher = flasher;
        this.listener = listener;
    }

    @Override
    public void accept(String error) {
        flasher.closeConnection();
        flasher.cleanupTempFiles();
        listener.onError(error);
    }
}
