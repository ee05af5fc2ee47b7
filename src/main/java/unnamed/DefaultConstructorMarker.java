package unnamed;

/** Marks a constructor that fills in defaults. */
public final class DefaultConstructorMarker {
}
