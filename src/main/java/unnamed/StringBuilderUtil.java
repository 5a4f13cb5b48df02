/*
 * Logs a prefix and a message joined together as an error under the given tag.
 */
package unnamed;

import android.util.Log;

public final class StringBuilderUtil {
    private StringBuilderUtil() {}

    public static void logConcat(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }
}
