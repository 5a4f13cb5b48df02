// Placeholder for issue 5: filled there.
package unnamed;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

public class ScanResultCallback extends ScanCallback {
    private final MicrobitFlasher flasher;
    private final FlashListener listener;

    public ScanResultCallback(MicrobitFlasher flasher, FlashListener listener) {
        this.flasher = flasher;
        this.listener = listener;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        throw new UnsupportedOperationException("issue 5");
    }
}
