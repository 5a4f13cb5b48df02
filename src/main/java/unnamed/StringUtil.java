// Placeholder for issue 3: filled there.
package unnamed;

public final class StringUtil {
    private StringUtil() {}

    public static String replace(String s, String target, String replacement) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static boolean isSameName(String a, String b) {
        throw new UnsupportedOperationException("issue 3");
    }
}
