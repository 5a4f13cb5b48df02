/*
 * A FAT 8.3 short name: up to 8 name and 3 extension characters, stored space-padded in the 11
 * name bytes of a directory entry, with the checksum that ties long-name entries to it.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

public class ShortName {
    private final String name;
    private final String extension;

    public ShortName(String name, String extension) {
        this.name = name;
        this.extension = extension;
    }

    static ShortName parse(byte[] entry, int offset) {
        String s = new String(entry, offset, 11, StandardCharsets.ISO_8859_1);
        return new ShortName(s.substring(0, 8).replaceAll(" +$", ""), s.substring(8).replaceAll(" +$", ""));
    }

    /** "NAME.EXT", or "NAME" without an extension. */
    public String getName() {
        return extension.isEmpty() ? name : name + "." + extension;
    }

    byte[] bytes() {
        return String.format("%-8s%-3s", name, extension).getBytes(StandardCharsets.ISO_8859_1);
    }

    int checksum() {
        int sum = 0;
        for (byte b : bytes()) {
            sum = (((sum & 1) << 7) + (sum >> 1) + (b & 0xFF)) & 0xFF;
        }
        return sum;
    }

    @Override
    public String toString() {
        return getName();
    }
}
