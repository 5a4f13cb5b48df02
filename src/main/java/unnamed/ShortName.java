// Placeholder for issue 3: filled there.
package unnamed;

public class ShortName {
    public ShortName(String name, String extension) {
    }

    public String getName() {
        throw new UnsupportedOperationException("issue 3");
    }
}
