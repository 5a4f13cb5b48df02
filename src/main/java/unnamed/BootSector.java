// Placeholder for issue 3: filled there.
package unnamed;

public class BootSector {
    public int getBytesPerSector() {
        throw new UnsupportedOperationException("issue 3");
    }

    public int getSectorsPerCluster() {
        throw new UnsupportedOperationException("issue 3");
    }
}
