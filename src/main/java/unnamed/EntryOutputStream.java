// Placeholder for issue 3: filled there.
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class EntryOutputStream extends OutputStream {
    public EntryOutputStream(ClusterWriter writer) {
    }

    @Override
    public void write(int b) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }
}
