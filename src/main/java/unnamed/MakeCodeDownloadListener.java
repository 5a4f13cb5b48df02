/* Logs downloads the editor WebView starts; .hex downloads reach HexReceiver through the page script. */
package unnamed;

import android.util.Log;
import android.webkit.DownloadListener;

public final class MakeCodeDownloadListener implements DownloadListener {

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        Log.d("MakeCodeActivity", "Download: " + url + " (" + mimetype + ", " + contentLength + " bytes)");
    }
}
