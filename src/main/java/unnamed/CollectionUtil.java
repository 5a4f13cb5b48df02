// Placeholder for issue 3: filled there.
package unnamed;

import java.util.Collection;

public final class CollectionUtil {
    private CollectionUtil() {}

    public static <T> void addAllTo(Iterable<? extends T> source, Collection<? super T> target) {
        throw new UnsupportedOperationException("issue 3");
    }
}
