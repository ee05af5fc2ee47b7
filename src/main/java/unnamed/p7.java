package unnamed;

import java.util.LinkedHashSet;

/** An ordered set sized up front. */
@SuppressWarnings("rawtypes")
public final class p7 extends LinkedHashSet {
    public p7(int capacity) {
        super(capacity);
    }
}
