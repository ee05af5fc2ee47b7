package unnamed;

import java.util.function.Supplier;

/** A value made on first use by its Supplier, once, under a lock. */
public final class SynchronizedLazy implements Lazy {
    private Supplier initializer;
    private Object value;

    public SynchronizedLazy(Supplier initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized Object getValue() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
