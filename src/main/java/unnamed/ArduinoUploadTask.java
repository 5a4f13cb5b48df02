// Placeholder for issue 6: filled there.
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
        throw new UnsupportedOperationException("issue 6");
    }
}
