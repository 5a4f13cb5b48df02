/*
 * Character helpers for building FAT 8.3 short names: character comparison, the set of characters
 * a short name may hold (upper-case letters, digits and $ % ' - _ @ ~ ` ! ( ) { } ^ # &), and the
 * removal of every other character.
 */
package unnamed;

public final class MiscUtil {
    private static final String SHORT_NAME_SPECIALS = "$%'-_@~`!(){}^#&";

    private MiscUtil() {}

    public static int compareChar(char a, char b) {
        return Character.compare(a, b);
    }

    public static boolean isShortNameChar(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || SHORT_NAME_SPECIALS.indexOf(c) >= 0;
    }

    public static String stripInvalidChars(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (isShortNameChar(s.charAt(i))) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }
}
