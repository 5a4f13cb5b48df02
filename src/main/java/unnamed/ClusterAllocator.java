/*
 * The file allocation table of a FAT12/FAT16 volume, held in memory: follows, allocates and frees
 * cluster chains, and writes the table back to every FAT copy so that the copies stay equal.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ClusterAllocator {
    private final FatFileSystem fs;
    private final byte[] fat;
    private final long endOfChain;
    private boolean dirty;

    ClusterAllocator(FatFileSystem fs) throws IOException {
        this.fs = fs;
        fat = new byte[(int) (fs.bootSector.sectorsPerFat * fs.bootSector.bytesPerSector)];
        fs.partition.read(fs.fatOffset, fat, 0, fat.length);
        endOfChain = fs.fat12 ? 0xFFF : 0xFFFF;
    }

    long get(long cluster) {
        int n = (int) cluster;
        if (!fs.fat12) {
            return (fat[2 * n] & 0xFF) | (fat[2 * n + 1] & 0xFF) << 8;
        }
        int at = n + n / 2;
        int v = (fat[at] & 0xFF) | (fat[at + 1] & 0xFF) << 8;
        return (n & 1) != 0 ? v >> 4 : v & 0xFFF;
    }

    void set(long cluster, long value) {
        int n = (int) cluster;
        int v = (int) value;
        dirty = true;
        if (!fs.fat12) {
            fat[2 * n] = (byte) v;
            fat[2 * n + 1] = (byte) (v >> 8);
        } else if ((n & 1) != 0) {
            int at = n + n / 2;
            fat[at] = (byte) ((fat[at] & 0x0F) | (v << 4));
            fat[at + 1] = (byte) (v >> 4);
        } else {
            int at = n + n / 2;
            fat[at] = (byte) v;
            fat[at + 1] = (byte) ((fat[at + 1] & 0xF0) | ((v >> 8) & 0x0F));
        }
    }

    /** The clusters of the chain starting at first; empty for cluster 0 (no data). */
    Long[] chain(long first) {
        ArrayList<Long> chain = new ArrayList<>();
        for (long c = first; c >= 2 && c < endOfChain - 7; c = get(c)) {
            chain.add(c);
        }
        return chain.toArray(new Long[0]);
    }

    /** Appends count free clusters to chain and returns the longer chain, ending in end-of-chain. */
    public Long[] allocate(Long[] chain, int count) throws IOException {
        Long[] longer = Arrays.copyOf(chain, chain.length + count);
        long previous = chain.length > 0 ? chain[chain.length - 1] : 0;
        int added = 0;
        for (long c = 2; added < count && c < fs.clusterCount + 2; c++) {
            if (get(c) != 0) {
                continue;
            }
            if (previous != 0) {
                set(previous, c);
            }
            set(c, endOfChain);
            longer[chain.length + added++] = c;
            previous = c;
        }
        if (added < count) {
            throw new IOException("no free cluster left on the volume");
        }
        return longer;
    }

    /** Marks every cluster of the chain starting at first free. */
    void free(long first) {
        for (long c : chain(first)) {
            set(c, 0);
        }
    }

    /** Writes the table to each FAT copy if it changed. */
    void flush() throws IOException {
        if (!dirty) {
            return;
        }
        for (int i = 0; i < fs.bootSector.fatCount; i++) {
            fs.partition.write(fs.fatOffset + (long) i * fat.length, fat, 0, fat.length);
        }
        dirty = false;
    }
}
