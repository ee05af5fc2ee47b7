/*
 * Measures how long one target takes to reach, using a socket connect capped at 4000 ms. The time
 * includes the name lookup, because InetSocketAddress is built after startedAt.
 */
package unnamed;

import android.os.SystemClock;

import com.fentevex.wawa.accelerator.AndroidVpnPlugin;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Times a direct TCP connect to "name" or "name:port" (443 when none) and gives (id, ms). */
public final class LatencyTask implements Callable {
    private final String id;
    private final String host;

    public LatencyTask(AndroidVpnPlugin plugin, String id, String host) {
        this.id = id;
        this.host = host;
    }

    @Override
    public KeyValue call() throws Exception {
        String name = host;
        int port = 443;
        int colon = host.lastIndexOf(':');
        // Splits only when there is exactly one colon, placed after the first character. Bare IPv6
        // text like "fe80::1" therefore keeps port 443, while "example.com:8443" gives
        // "example.com" and 8443.
        if (colon > 0 && host.indexOf(':') == colon) {
            name = host.substring(0, colon);
            // A non-numeric port throws NumberFormatException out of call.
            port = Integer.parseInt(host.substring(colon + 1));
        }
        long startedAt = SystemClock.elapsedRealtime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(name, port), 4000);
        }
        // elapsedRealtime is monotonic, so wall-clock changes do not skew the result.
        return new KeyValue(id, SystemClock.elapsedRealtime() - startedAt);
    }
}
