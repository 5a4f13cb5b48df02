// Placeholder for issue 5: filled there.
package unnamed;

public final class StringBuilderUtil {
    private StringBuilderUtil() {}

    public static void logConcat(String prefix, String message, String tag) {
        throw new UnsupportedOperationException("issue 5");
    }
}
