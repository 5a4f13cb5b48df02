// Placeholder for issue 3: filled there.
package unnamed;

import java.io.IOException;

public class FileEntry {
    public void delete() throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }
}
