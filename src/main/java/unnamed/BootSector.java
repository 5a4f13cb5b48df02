/*
 * The BIOS parameter block of a FAT volume's boot sector (Microsoft FAT specification): sector and
 * cluster sizes and where the FATs, the FAT12/FAT16 root directory and the data region lie.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BootSector {
    final int bytesPerSector;
    final int sectorsPerCluster;
    final int reservedSectors;
    final int fatCount;
    final int rootEntryCount;
    final long totalSectors;
    final long sectorsPerFat;

    BootSector(byte[] sector) {
        ByteBuffer b = ByteBuffer.wrap(sector).order(ByteOrder.LITTLE_ENDIAN);
        bytesPerSector = b.getShort(0x0B) & 0xFFFF;
        sectorsPerCluster = b.get(0x0D) & 0xFF;
        reservedSectors = b.getShort(0x0E) & 0xFFFF;
        fatCount = b.get(0x10) & 0xFF;
        rootEntryCount = b.getShort(0x11) & 0xFFFF;
        int total16 = b.getShort(0x13) & 0xFFFF;
        totalSectors = total16 != 0 ? total16 : b.getInt(0x20) & 0xFFFFFFFFL;
        sectorsPerFat = b.getShort(0x16) & 0xFFFF;
    }

    public int getBytesPerSector() {
        return bytesPerSector;
    }

    public int getSectorsPerCluster() {
        return sectorsPerCluster;
    }
}
