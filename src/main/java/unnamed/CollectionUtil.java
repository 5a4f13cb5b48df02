/*
 * Collection helper: adds every element of a source to a target collection, in order.
 */
package unnamed;

import java.util.Collection;

public final class CollectionUtil {
    private CollectionUtil() {}

    public static <T> void addAllTo(Iterable<? extends T> source, Collection<? super T> target) {
        for (T t : source) {
            target.add(t);
        }
    }
}
