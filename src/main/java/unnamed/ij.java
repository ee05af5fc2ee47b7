package unnamed;

/** A function of one argument. */
public interface ij {
    Object c(Object value);
}
