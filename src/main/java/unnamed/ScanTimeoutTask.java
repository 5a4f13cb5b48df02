/*
 * Ends a BLE scan when its time is up: stops the scan, if it still runs, and reports the scan
 * complete. The kind only names the caller.
 */
package unnamed;

public class ScanTimeoutTask implements Runnable {
    private final MicrobitFlasher flasher;
    private final FlashListener listener;

    public ScanTimeoutTask(int kind, MicrobitFlasher flasher, FlashListener listener) {
        this.flasher = flasher;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (flasher.scanning) {
            flasher.stopScan();
            listener.onScanComplete();
        }
    }
}
