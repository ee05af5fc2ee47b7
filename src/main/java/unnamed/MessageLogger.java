/*
 * Logs the message as an Android warning under a fixed tag.
 */
package unnamed;

import android.util.Log;

public final class MessageLogger {
    public static void log(String message) {
        Log.w("YIVPN", message);
    }
}
