/* What an Arduino upload reports: progress messages, then success or an error message. */
package unnamed;

public interface ArduinoUploadCallback {
    void onProgress(String message);

    void onSuccess();

    void onError(String message);
}
