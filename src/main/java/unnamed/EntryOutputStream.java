/*
 * Streams bytes into a file through its ClusterWriter, from offset 0 on; closing it finishes the
 * file (size, directory, FAT).
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class EntryOutputStream extends OutputStream {
    private final ClusterWriter writer;
    private long position;

    public EntryOutputStream(ClusterWriter writer) {
        this.writer = writer;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        writer.write(position, b, off, len);
        position += len;
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
