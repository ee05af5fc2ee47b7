package unnamed;

/** A value made on first use. */
public interface eq {
    Object a();
}
