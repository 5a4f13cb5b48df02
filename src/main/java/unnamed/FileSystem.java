/*
 * A file system found on a partition; FatFileSystem is the one kind read here.
 */
package unnamed;

public interface FileSystem {
}
