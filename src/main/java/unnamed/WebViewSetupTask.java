/*
 * Gives the bridge WebView the settings MakeCodeActivity gives its editor WebView, where
 * Capacitor has not set them already; the tag only names the caller.
 */
package unnamed;

import android.webkit.WebSettings;

import com.IXVETEC.FruitsLoop.MainActivity;

public final class WebViewSetupTask implements Runnable {

    private final MainActivity activity;

    public WebViewSetupTask(MainActivity activity, int tag) {
        this.activity = activity;
    }

    @Override
    public void run() {
        WebSettings ws = activity.getBridge().getWebView().getSettings();
        if (!ws.getJavaScriptEnabled()) ws.setJavaScriptEnabled(true);
        if (!ws.getDomStorageEnabled()) ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
    }
}
