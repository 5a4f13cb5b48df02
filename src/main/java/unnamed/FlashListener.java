/*
 * What a MicrobitFlasher job reports back: micro:bits found by a scan and the scan's end, flash
 * progress as a percent with a message key, success, errors, and the need to fall back to a full
 * Nordic DFU with the given hex when partial flashing cannot apply.
 */
package unnamed;

public interface FlashListener {
    void onDeviceFound(String name, String address);

    void onDfuRequired(String address, String hexContent);

    void onScanComplete();

    void onError(String message);

    void onProgress(int percent, String message);

    void onSuccess();
}
