package unnamed;

/** Marks a failed result. */
public final class b10 {
    public final Throwable exception;

    public b10(Throwable exception) {
        this.exception = exception;
    }
}
