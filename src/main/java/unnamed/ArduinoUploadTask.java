/* Runs one Arduino upload and reports its end to the callback: success, or any failure as an error. */
package unnamed;

public class ArduinoUploadTask implements Runnable {
    private final ArduinoUploader uploader;
    private final ArduinoUploadCallback callback;
    private final String hexUrl;
    private final String deviceType;
    private final String boardId;

    public ArduinoUploadTask(ArduinoUploader uploader, ArduinoUploadCallback callback,
                             String hexUrl, String deviceType, String boardId) {
        this.uploader = uploader;
        this.callback = callback;
        this.hexUrl = hexUrl;
        this.deviceType = deviceType;
        this.boardId = boardId;
    }

    @Override
    public void run() {
        try {
            uploader.upload(hexUrl, deviceType, boardId, callback);
            callback.onSuccess();
        } catch (Exception e) {
            callback.onError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }
}
