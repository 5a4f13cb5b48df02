// Placeholder for issue 5: filled there.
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
        throw new UnsupportedOperationException("issue 5");
    }
}
