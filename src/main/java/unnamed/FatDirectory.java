// Placeholder for issue 3: filled there.
package unnamed;

import java.io.IOException;
import java.util.Map;

public class FatDirectory {
    public FileEntry find(String name) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }

    public ClusterAllocator getClusterAllocator() {
        throw new UnsupportedOperationException("issue 3");
    }

    public Map<String, DirectoryEntry> getEntriesByName() throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }

    public void ensureLoaded() throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }

    public Map<ShortName, DirectoryEntry> getShortNames() {
        throw new UnsupportedOperationException("issue 3");
    }

    public void addEntry(DirectoryEntry entry, DirectoryEntryData data) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }

    public void sync() throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }

    public Object getSectorReader() {
        throw new UnsupportedOperationException("issue 3");
    }

    public Object getClusterReader() {
        throw new UnsupportedOperationException("issue 3");
    }

    public FatFileSystem getFileSystem() {
        throw new UnsupportedOperationException("issue 3");
    }
}
