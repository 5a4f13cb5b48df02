// Logging helpers shared by the micro:bit USB plugins.
package unnamed;

import android.util.Log;

public final class DapLog {
    private static final String TAG = "DapLog";

    private DapLog() {}

    /** Always throws an Exception carrying the message. */
    public static void fail(String message) throws Exception {
        throw new Exception(message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
