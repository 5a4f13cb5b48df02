/*
 * The 32 bytes of a FAT short directory entry: 8.3 name, attributes, first cluster (high word at
 * 0x14, low word at 0x1A) and file size (0x1C), little-endian.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DirectoryEntryData {
    final ByteBuffer bytes;

    public DirectoryEntryData() {
        this(new byte[32]);
    }

    DirectoryEntryData(byte[] bytes) {
        this.bytes = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void setShortName(ShortName shortName) {
        System.arraycopy(shortName.bytes(), 0, bytes.array(), 0, 11);
    }

    ShortName getShortName() {
        return ShortName.parse(bytes.array(), 0);
    }

    public void putShort(int offset, int value) {
        bytes.putShort(offset, (short) value);
    }

    long getFirstCluster() {
        return (bytes.getShort(0x14) & 0xFFFFL) << 16 | (bytes.getShort(0x1A) & 0xFFFFL);
    }

    long getFileSize() {
        return bytes.getInt(0x1C) & 0xFFFFFFFFL;
    }

    void setFileSize(long size) {
        bytes.putInt(0x1C, (int) size);
    }
}
