// Placeholder for issue 3: filled there.
package unnamed;

public class Partition {
    public FileSystem getFileSystem() {
        throw new UnsupportedOperationException("issue 3");
    }
}
