// Placeholder for issue 6: filled there.
package unnamed;

public interface ArduinoUploadCallback {
    void onProgress(String message);

    void onSuccess();

    void onError(String message);
}
