/*
 * The root directory of a FAT12/FAT16 volume (a fixed run of 32-byte entries before the data
 * region). Loads its entries with their VFAT long names (checked against the short name's
 * checksum), finds files by long or short name ignoring case, adds an entry with its long-name
 * entries, deletes one (entries marked 0xE5, cluster chain freed) and syncs itself and the FAT.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FatDirectory {
    /** Where the 13 UTF-16 characters of a long-name entry lie. */
    private static final int[] LFN_OFFSETS = {1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30};

    private final FatFileSystem fs;
    private final long offset;
    private final int slots;
    private final int size;
    private final List<DirectoryEntry> entries = new ArrayList<>();
    private byte[] raw;

    FatDirectory(FatFileSystem fs, long offset, int slots, int size) {
        this.fs = fs;
        this.offset = offset;
        this.slots = slots;
        this.size = size;
    }

    public void ensureLoaded() throws IOException {
        if (raw != null) {
            return;
        }
        raw = new byte[size];
        fs.partition.read(offset, raw, 0, size);
        StringBuilder longName = null;
        int start = 0;
        int checksum = -1;
        for (int i = 0; i < slots && raw[i * 32] != 0; i++) {
            int p = i * 32;
            int first = raw[p] & 0xFF;
            int attributes = raw[p + 11] & 0xFF;
            if (first != 0xE5 && attributes == 0x0F) {
                if ((first & 0x40) != 0) {
                    longName = new StringBuilder();
                    start = i;
                    checksum = raw[p + 13] & 0xFF;
                }
                if (longName != null) {
                    StringBuilder part = new StringBuilder();
                    for (int at : LFN_OFFSETS) {
                        char c = (char) ((raw[p + at] & 0xFF) | (raw[p + at + 1] & 0xFF) << 8);
                        if (c == 0) {
                            break;
                        }
                        part.append(c);
                    }
                    longName.insert(0, part);
                }
                continue;
            }
            if (first != 0xE5 && (attributes & 0x08) == 0) {
                DirectoryEntryData data = new DirectoryEntryData(Arrays.copyOfRange(raw, p, p + 32));
                boolean named = longName != null && data.getShortName().checksum() == checksum;
                DirectoryEntry entry = new DirectoryEntry(data, named ? longName.toString() : null);
                entry.firstSlot = named ? start : i;
                entry.slotCount = i - entry.firstSlot + 1;
                entries.add(entry);
            }
            longName = null;
        }
    }

    public FileEntry find(String name) throws IOException {
        ensureLoaded();
        for (DirectoryEntry entry : entries) {
            if (entry.hasName(name)) {
                return new FileEntry(this, entry);
            }
        }
        return null;
    }

    public ClusterAllocator getClusterAllocator() {
        return fs.getAllocator();
    }

    /** Every entry under its lower-cased short name and, if it has one, its lower-cased long name. */
    public Map<String, DirectoryEntry> getEntriesByName() throws IOException {
        ensureLoaded();
        Map<String, DirectoryEntry> byName = new LinkedHashMap<>();
        for (DirectoryEntry entry : entries) {
            byName.put(entry.data.getShortName().getName().toLowerCase(Locale.getDefault()), entry);
            if (entry.longName != null) {
                byName.put(entry.longName.toLowerCase(Locale.getDefault()), entry);
            }
        }
        return byName;
    }

    /** The loaded entries by short name; call ensureLoaded first. */
    public Map<ShortName, DirectoryEntry> getShortNames() {
        Map<ShortName, DirectoryEntry> byShortName = new LinkedHashMap<>();
        for (DirectoryEntry entry : entries) {
            byShortName.put(entry.data.getShortName(), entry);
        }
        return byShortName;
    }

    /** Places the entry's long-name entries and its short entry data in the first free run of slots. */
    public void addEntry(DirectoryEntry entry, DirectoryEntryData data) throws IOException {
        ensureLoaded();
        String name = entry.longName;
        int lfnCount = name == null ? 0 : (name.length() + 12) / 13;
        int start = -1;
        for (int i = 0, run = 0; i < slots && start < 0; i++) {
            int first = raw[i * 32] & 0xFF;
            run = first == 0 || first == 0xE5 ? run + 1 : 0;
            if (run == lfnCount + 1) {
                start = i - lfnCount;
            }
        }
        if (start < 0) {
            throw new IOException("root directory is full");
        }
        int checksum = data.getShortName().checksum();
        for (int k = lfnCount; k >= 1; k--) {
            int p = (start + lfnCount - k) * 32;
            Arrays.fill(raw, p, p + 32, (byte) 0);
            raw[p] = (byte) (k == lfnCount ? k | 0x40 : k);
            raw[p + 11] = 0x0F;
            raw[p + 13] = (byte) checksum;
            for (int j = 0; j < 13; j++) {
                int index = (k - 1) * 13 + j;
                int c = index < name.length() ? name.charAt(index) : index == name.length() ? 0 : 0xFFFF;
                raw[p + LFN_OFFSETS[j]] = (byte) c;
                raw[p + LFN_OFFSETS[j] + 1] = (byte) (c >> 8);
            }
        }
        System.arraycopy(data.bytes.array(), 0, raw, (start + lfnCount) * 32, 32);
        entry.firstSlot = start;
        entry.slotCount = lfnCount + 1;
        entries.add(entry);
    }

    /** Writes the FAT (if changed) and then the directory with every entry's current data. */
    public void sync() throws IOException {
        fs.getAllocator().flush();
        for (DirectoryEntry entry : entries) {
            System.arraycopy(entry.data.bytes.array(), 0, raw, (entry.firstSlot + entry.slotCount - 1) * 32, 32);
        }
        fs.partition.write(offset, raw, 0, raw.length);
    }

    void remove(DirectoryEntry entry) throws IOException {
        for (int i = 0; i < entry.slotCount; i++) {
            raw[(entry.firstSlot + i) * 32] = (byte) 0xE5;
        }
        entries.remove(entry);
        fs.getAllocator().free(entry.data.getFirstCluster());
        sync();
    }

    public Partition getSectorReader() {
        return fs.partition;
    }

    public FatFileSystem getClusterReader() {
        return fs;
    }

    public FatFileSystem getFileSystem() {
        return fs;
    }
}
