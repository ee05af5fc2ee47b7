package unnamed;

/** The result of an activity started for a result, as the host hands it back. */
public final class CallbackResult {
    public final int resultCode;

    public CallbackResult(int resultCode) {
        this.resultCode = resultCode;
    }
}
