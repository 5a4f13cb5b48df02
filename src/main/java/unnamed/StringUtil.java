/*
 * String helpers: literal replacement, and short-name comparison (FAT names ignore case).
 */
package unnamed;

public final class StringUtil {
    private StringUtil() {}

    public static String replace(String s, String target, String replacement) {
        return s.replace(target, replacement);
    }

    public static boolean isSameName(String a, String b) {
        return a.equalsIgnoreCase(b);
    }
}
