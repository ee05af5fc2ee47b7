package unnamed;

import android.util.Log;

/** Error reports. */
public final class g3 {
    /** Logs the message; the caller goes on. */
    public static void q(String message) {
        Log.e("YIVPN", message);
    }

    /** Reached only with list items that the callers never hold. */
    public static void c() {
        throw new UnsupportedOperationException();
    }
}
