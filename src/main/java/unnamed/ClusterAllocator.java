// Placeholder for issue 3: filled there.
package unnamed;

import java.io.IOException;

public class ClusterAllocator {
    public Long[] allocate(Long[] chain, int count) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }
}
