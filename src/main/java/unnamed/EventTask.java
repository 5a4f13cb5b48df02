/*
 * Fires the window event `event` on the bridge page with `data` as a JavaScript string; the tag
 * only names the caller.
 */
package unnamed;

import com.IXVETEC.FruitsLoop.MainActivity;

import org.json.JSONObject;

public final class EventTask implements Runnable {

    private final MainActivity activity;
    private final String data;
    private final String event;

    public EventTask(MainActivity activity, String data, String event, int tag) {
        this.activity = activity;
        this.data = data;
        this.event = event;
    }

    @Override
    public void run() {
        // JSONObject.quote makes any text a valid JavaScript string literal.
        activity.getBridge().triggerWindowJSEvent(event, JSONObject.quote(data));
    }
}
