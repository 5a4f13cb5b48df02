/*
 * Receives BLE scan results and reports each micro:bit (a device whose advertised name contains
 * "micro:bit") once per scan, by name and address; a failed scan is reported as an error.
 */
package unnamed;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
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
        ScanRecord record = result.getScanRecord();
        String name = record != null ? record.getDeviceName() : null;
        String address = result.getDevice().getAddress();
        // foundDevices is emptied before each scan, so add() is true only for the first sighting.
        if (name != null && name.contains("micro:bit") && flasher.foundDevices.add(address)) {
            listener.onDeviceFound(name, address);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        flasher.scanning = false;
        listener.onError("BLE scan failed: " + errorCode);
    }
}
