/*
 * Writes a new file's data into its cluster chain, extending the chain through the allocator as
 * the data grows; on close records the file size in the directory entry and syncs the directory
 * and the FAT.
 */
package unnamed;

import java.io.IOException;

public class ClusterWriter {
    private final Partition sectors;
    private final ClusterAllocator allocator;
    private final FatFileSystem clusters;
    private final DirectoryEntry entry;
    private final FatDirectory directory;
    private Long[] chain;
    private long size;

    public ClusterWriter(Partition sectorReader, ClusterAllocator allocator, FatFileSystem clusterReader,
                         DirectoryEntry entry, FatDirectory directory) {
        this.sectors = sectorReader;
        this.allocator = allocator;
        this.clusters = clusterReader;
        this.entry = entry;
        this.directory = directory;
        this.chain = allocator.chain(entry.data.getFirstCluster());
    }

    public String getKey() {
        return entry.toString().toLowerCase();
    }

    void write(long position, byte[] b, int off, int len) throws IOException {
        int clusterSize = clusters.clusterSize;
        long needed = (position + len + clusterSize - 1) / clusterSize;
        if (needed > chain.length) {
            chain = allocator.allocate(chain, (int) (needed - chain.length));
        }
        while (len > 0) {
            int within = (int) (position % clusterSize);
            int n = Math.min(len, clusterSize - within);
            long at = clusters.clusterOffset(chain[(int) (position / clusterSize)]);
            if (n == clusterSize) {
                sectors.write(at, b, off, n);
            } else {
                byte[] cluster = new byte[clusterSize];
                sectors.read(at, cluster, 0, clusterSize);
                System.arraycopy(b, off, cluster, within, n);
                sectors.write(at, cluster, 0, clusterSize);
            }
            position += n;
            off += n;
            len -= n;
        }
        size = Math.max(size, position);
    }

    void close() throws IOException {
        entry.data.setFileSize(size);
        directory.sync();
    }
}
