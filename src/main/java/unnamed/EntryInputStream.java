// Placeholder for issue 3: filled there.
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class EntryInputStream extends InputStream {
    public EntryInputStream(FileEntry entry) {
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }
}
