package unnamed;

import java.util.function.Supplier;

/** A value made on first use by its Supplier, once, under a lock. */
public final class l50 implements eq {
    private Supplier initializer;
    private Object value;

    public l50(Supplier initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized Object a() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
