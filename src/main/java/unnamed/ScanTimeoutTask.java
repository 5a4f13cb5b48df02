// Placeholder for issue 5: filled there.
package unnamed;

public class ScanTimeoutTask implements Runnable {
    private final int kind;
    private final MicrobitFlasher flasher;
    private final FlashListener listener;

    public ScanTimeoutTask(int kind, MicrobitFlasher flasher, FlashListener listener) {
        this.kind = kind;
        this.flasher = flasher;
        this.listener = listener;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("issue 5");
    }
}
