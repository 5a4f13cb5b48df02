/*
 * Keeps the editor's navigation inside the WebView and, on each finished page, hands the page's
 * .hex downloads to HexReceiver; with autoSimulator set it also asks the editor to start its
 * simulator.
 */
package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.IXVETEC.FruitsLoop.MakeCodeActivity;

public final class MakeCodeWebViewClient extends WebViewClient {

    /** Anchors with a .hex download name are read and passed to HexReceiver.receiveHex. */
    static final String HEX_HOOK =
        "(function(){if(window.__hexHook)return;window.__hexHook=true;"
        + "function take(a){var n=a.download||'';if(!/\\.hex$/i.test(n))return false;"
        + "fetch(a.href).then(function(r){return r.text();})"
        + ".then(function(t){HexReceiver.receiveHex(t,n);});return true;}"
        + "var click=HTMLAnchorElement.prototype.click;"
        + "HTMLAnchorElement.prototype.click=function(){if(!take(this))click.call(this);};"
        + "document.addEventListener('click',function(e){var a=e.target.closest&&e.target.closest('a[download]');"
        + "if(a&&take(a))e.preventDefault();},true);})();";

    static final String START_SIMULATOR =
        "window.postMessage({type:'pxteditor',action:'startsimulator',response:false},'*');";

    private final MakeCodeActivity activity;

    public MakeCodeWebViewClient(MakeCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.evaluateJavascript(HEX_HOOK, null);
        if (activity.autoSimulator) view.evaluateJavascript(START_SIMULATOR, null);
    }
}
