// Placeholder for issue 3: filled there.
package unnamed;

public class DirectoryEntryData {
    public DirectoryEntryData() {
    }

    public void setShortName(ShortName shortName) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void putShort(int offset, int value) {
        throw new UnsupportedOperationException("issue 3");
    }
}
