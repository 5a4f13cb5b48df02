/*
 * A FAT12 or FAT16 file system on a partition (Microsoft FAT specification): reads the boot
 * sector, tells the FAT type from the cluster count, and holds the root directory, the cluster
 * allocator over the FAT and the cache of open file writers.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FatFileSystem implements FileSystem {
    final Partition partition;
    final BootSector bootSector;
    final long fatOffset;
    final long dataOffset;
    final int clusterSize;
    final long clusterCount;
    final boolean fat12;
    private final FatDirectory rootDirectory;
    private final ClusterAllocator allocator;
    private final Map<String, ClusterWriter> fileCache = new HashMap<>();

    FatFileSystem(Partition partition) throws IOException {
        this.partition = partition;
        byte[] sector = new byte[512];
        partition.read(0, sector, 0, sector.length);
        BootSector b = new BootSector(sector);
        bootSector = b;
        int rootSectors = (b.rootEntryCount * 32 + b.bytesPerSector - 1) / b.bytesPerSector;
        long fatSectors = b.fatCount * b.sectorsPerFat;
        fatOffset = (long) b.reservedSectors * b.bytesPerSector;
        long rootOffset = fatOffset + fatSectors * b.bytesPerSector;
        dataOffset = rootOffset + (long) rootSectors * b.bytesPerSector;
        clusterSize = b.bytesPerSector * b.sectorsPerCluster;
        clusterCount = (b.totalSectors - b.reservedSectors - fatSectors - rootSectors) / b.sectorsPerCluster;
        if (b.sectorsPerFat == 0 || clusterCount >= 65525) {
            throw new IOException("FAT32 volumes are not supported");
        }
        fat12 = clusterCount < 4085;
        allocator = new ClusterAllocator(this);
        rootDirectory = new FatDirectory(this, rootOffset, b.rootEntryCount, rootSectors * b.bytesPerSector);
    }

    public FatDirectory getRootDirectory() {
        return rootDirectory;
    }

    public BootSector getBootSector() {
        return bootSector;
    }

    public Map<String, ClusterWriter> getFileCache() {
        return fileCache;
    }

    ClusterAllocator getAllocator() {
        return allocator;
    }

    /** Byte offset of a data cluster (numbered from 2) inside the partition. */
    long clusterOffset(long cluster) {
        return dataOffset + (cluster - 2) * clusterSize;
    }
}
