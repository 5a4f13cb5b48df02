// Placeholder for issue 3: filled there.
package unnamed;

import java.util.Map;

public class FatFileSystem implements FileSystem {
    public FatDirectory getRootDirectory() {
        throw new UnsupportedOperationException("issue 3");
    }

    public BootSector getBootSector() {
        throw new UnsupportedOperationException("issue 3");
    }

    public Map<String, ClusterWriter> getFileCache() {
        throw new UnsupportedOperationException("issue 3");
    }
}
