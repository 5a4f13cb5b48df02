/*
 * Reports an error the caller handles by stopping its own work: logs the message, throws nothing.
 */
package unnamed;

import android.util.Log;

public final class ErrorReporter {
    private ErrorReporter() {}

    public static void error(String message) {
        Log.e("ErrorReporter", message);
    }
}
