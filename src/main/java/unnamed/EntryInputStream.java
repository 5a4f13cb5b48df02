/*
 * Reads a FAT file's bytes: follows its cluster chain one cluster at a time up to the file size
 * recorded in its directory entry.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Takes the file's cluster chain from the allocator once, then serves reads from one cached
 * cluster buffer, reading a cluster from the partition only when the position enters a different
 * one; each read stops at the end of its cluster, so callers may get fewer bytes than they asked
 * for.
 */
public class EntryInputStream extends InputStream {
    private final FatFileSystem fs;
    private final Long[] chain;
    private final long size;
    private final byte[] cluster;
    private long position;
    private int loaded = -1;

    public EntryInputStream(FileEntry entry) {
        fs = entry.directory.getFileSystem();
        chain = fs.getAllocator().chain(entry.entry.data.getFirstCluster());
        size = entry.entry.data.getFileSize();
        cluster = new byte[fs.clusterSize];
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (position >= size) {
            return -1;
        }
        int index = (int) (position / fs.clusterSize);
        int within = (int) (position % fs.clusterSize);
        if (index != loaded) {
            fs.partition.read(fs.clusterOffset(chain[index]), cluster, 0, cluster.length);
            loaded = index;
        }
        // With 512-byte clusters, size 1300 and position 1024, within is 0 and n is at most 276,
        // the bytes left in the file.
        int n = (int) Math.min(Math.min(len, fs.clusterSize - within), size - position);
        System.arraycopy(cluster, within, b, off, n);
        position += n;
        return n;
    }
}
