package unnamed;

import android.util.Log;

/** Error reports. */
public final class Errors {
    /** Logs the message; the caller goes on. */
    public static void log(String message) {
        Log.e("YIVPN", message);
    }

    /** Reached only with list items that the callers never hold. */
    public static void unreachable() {
        throw new UnsupportedOperationException();
    }
}
