/*
 * Stand-in part of the Android host (Robolectric): a WebView shadow that keeps every script the app
 * evaluates, in order, so that the start and the tests see each plugin answer, event and message
 * sent to the page. Robolectric's own shadow keeps only the last one.
 */
package stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    private static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (SCRIPTS) {
            SCRIPTS.add(script);
        }
    }

    /** The scripts evaluated since the last call, oldest first. */
    public static List<String> take() {
        synchronized (SCRIPTS) {
            List<String> out = new ArrayList<>(SCRIPTS);
            SCRIPTS.clear();
            return out;
        }
    }
}
