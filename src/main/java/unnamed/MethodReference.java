package unnamed;

/** Base of a function bound to a method of its receiver. */
public abstract class MethodReference {
    public final Object receiver;

    protected MethodReference(int arity, Object receiver, Class owner, String name, String signature) {
        this.receiver = receiver;
    }
}
