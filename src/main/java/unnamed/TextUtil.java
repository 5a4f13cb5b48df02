/*
 * Text helper: position of the last occurrence of a string, -1 when absent.
 */
package unnamed;

public final class TextUtil {
    private TextUtil() {}

    public static int lastIndexOf(String s, String target) {
        return s.lastIndexOf(target);
    }
}
