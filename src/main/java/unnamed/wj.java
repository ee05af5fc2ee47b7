package unnamed;

/** Base of a function bound to a method of its receiver, kept in e. */
public abstract class wj {
    public final Object e;

    protected wj(int arity, Object receiver, Class owner, String name, String signature) {
        this.e = receiver;
    }
}
