// Placeholder for issue 3: filled there.
package unnamed;

public class DirectoryEntry {
    public DirectoryEntry(DirectoryEntryData data, String longName) {
    }
}
