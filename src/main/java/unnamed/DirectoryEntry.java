/*
 * A file's record in a FAT directory: its short entry's data, its VFAT long name (null when it has
 * none) and the directory slots it occupies (the long-name entries, then the short entry).
 */
package unnamed;

public class DirectoryEntry {
    final DirectoryEntryData data;
    final String longName;
    int firstSlot;
    int slotCount;

    public DirectoryEntry(DirectoryEntryData data, String longName) {
        this.data = data;
        this.longName = longName;
    }

    boolean hasName(String name) {
        return name.equalsIgnoreCase(longName) || name.equalsIgnoreCase(data.getShortName().getName());
    }

    @Override
    public String toString() {
        return longName != null ? longName : data.getShortName().getName();
    }
}
