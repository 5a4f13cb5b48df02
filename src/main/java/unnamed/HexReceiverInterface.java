/* The editor page's "HexReceiver" object: hands a downloaded program to MakeCodeActivity. */
package unnamed;

import android.webkit.JavascriptInterface;

import com.IXVETEC.FruitsLoop.MakeCodeActivity;

public final class HexReceiverInterface {

    private final MakeCodeActivity activity;

    public HexReceiverInterface(MakeCodeActivity activity) {
        this.activity = activity;
    }

    /** Called by the page's script with the .hex text and its file name. */
    @JavascriptInterface
    public void receiveHex(String hex, String fileName) {
        activity.runOnUiThread(() -> MakeCodeActivity.handleHexData(activity, hex, fileName));
    }
}
