// Placeholder for issue 3: filled there.
package unnamed;

public class ClusterWriter {
    public ClusterWriter(Object sectorReader, ClusterAllocator allocator, Object clusterReader,
                         DirectoryEntry entry, FatDirectory directory) {
    }

    public String getKey() {
        throw new UnsupportedOperationException("issue 3");
    }
}
