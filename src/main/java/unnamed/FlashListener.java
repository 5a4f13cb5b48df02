// Placeholder for issue 5: filled there.
package unnamed;

public interface FlashListener {
    void onDeviceFound(String name, String address);

    void onDfuRequired(String address, String hexContent);

    void onScanComplete();

    void onError(String message);

    void onProgress(int percent, String message);

    void onSuccess();
}
