/* Posts an upload result to the page on the UI thread; the tag only names the caller. */
package unnamed;

import com.IXVETEC.FruitsLoop.plugins.MicrobitUploadPlugin;

public final class UploadResultRunnable implements Runnable {

    private final MicrobitUploadPlugin plugin;
    private final String error;
    private final String status;

    public UploadResultRunnable(MicrobitUploadPlugin plugin, String error, String status, int tag) {
        this.plugin = plugin;
        this.error = error;
        this.status = status;
    }

    @Override
    public void run() {
        MicrobitUploadPlugin.postUploadResult(plugin, error, status);
    }
}
