/*
 * A file found in a FAT directory, which can be read (EntryInputStream) or deleted.
 */
package unnamed;

import java.io.IOException;

public class FileEntry {
    final FatDirectory directory;
    final DirectoryEntry entry;

    FileEntry(FatDirectory directory, DirectoryEntry entry) {
        this.directory = directory;
        this.entry = entry;
    }

    /** Frees the file's cluster chain and marks its directory entries deleted, then syncs. */
    public void delete() throws IOException {
        directory.remove(entry);
    }
}
