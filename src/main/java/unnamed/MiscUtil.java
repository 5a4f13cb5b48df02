// Placeholder for issue 3: filled there.
package unnamed;

public final class MiscUtil {
    private MiscUtil() {}

    public static int compareChar(char a, char b) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static boolean isShortNameChar(char c) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static String stripInvalidChars(String s) {
        throw new UnsupportedOperationException("issue 3");
    }
}
