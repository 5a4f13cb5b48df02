/*
 * Fires the window event `event` on the bridge page, carrying `data` as the event's data field;
 * the tag only names the caller.
 */
package unnamed;

import com.IXVETEC.FruitsLoop.MainActivity;

import com.getcapacitor.JSObject;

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
        // Capacitor copies an object's fields onto the event; JSON keeps any text valid JavaScript.
        activity.getBridge().triggerWindowJSEvent(event, new JSObject().put("data", data).toString());
    }
}
