// Placeholder for issue 3: filled there.
package unnamed;

public interface FileSystem {
}
