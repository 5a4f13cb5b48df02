// Placeholder for issue 3: filled there.
package unnamed;

public final class TextUtil {
    private TextUtil() {}

    public static int lastIndexOf(String s, String target) {
        throw new UnsupportedOperationException("issue 3");
    }
}
