/*
 * A FAT volume on a mass-storage device and its file system. A disk whose first block is itself a
 * FAT boot sector (no partition table, as on the micro:bit drive) is one partition; otherwise each
 * FAT12/FAT16 entry of the MBR's partition table is one. Reads and writes take byte offsets
 * inside the partition, on block boundaries.
 */
package unnamed;

import com.IXVETEC.FruitsLoop.plugins.MassStorageDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class Partition {
    private static final int[] FAT_TYPES = {0x01, 0x04, 0x06, 0x0E};

    private final MassStorageDevice device;
    private final long firstBlock;
    private final FatFileSystem fileSystem;

    Partition(MassStorageDevice device, long firstBlock) throws IOException {
        this.device = device;
        this.firstBlock = firstBlock;
        this.fileSystem = new FatFileSystem(this);
    }

    public static ArrayList<Partition> read(MassStorageDevice device) throws IOException {
        byte[] block = new byte[device.getBlockSize()];
        device.read(0, block, 0, block.length);
        ByteBuffer b = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
        ArrayList<Partition> partitions = new ArrayList<>();
        int jump = block[0] & 0xFF;
        int bytesPerSector = b.getShort(11) & 0xFFFF;
        if ((jump == 0xEB || jump == 0xE9) && bytesPerSector >= 512 && Integer.bitCount(bytesPerSector) == 1) {
            partitions.add(new Partition(device, 0));
            return partitions;
        }
        for (int i = 0; i < 4; i++) {
            int entry = 0x1BE + 16 * i;
            int type = block[entry + 4] & 0xFF;
            for (int fatType : FAT_TYPES) {
                if (type == fatType) {
                    partitions.add(new Partition(device, b.getInt(entry + 8) & 0xFFFFFFFFL));
                }
            }
        }
        return partitions;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    public void read(long offset, byte[] buffer, int bufferOffset, int len) throws IOException {
        device.read(firstBlock + offset / device.getBlockSize(), buffer, bufferOffset, len);
    }

    public void write(long offset, byte[] buffer, int bufferOffset, int len) throws IOException {
        device.write(firstBlock + offset / device.getBlockSize(), buffer, bufferOffset, len);
    }
}
