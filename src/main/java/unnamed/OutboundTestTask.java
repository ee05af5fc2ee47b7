package unnamed;

import com.fentevex.wawa.accelerator.AndroidVpnPlugin;

import java.net.Proxy;
import java.util.concurrent.Callable;

/** Probes through one local inbound of a test core and gives (id, latency). */
public final class OutboundTestTask implements Callable {
    private final String id;
    private final int port;

    public OutboundTestTask(AndroidVpnPlugin plugin, String id, int port) {
        this.id = id;
        this.port = port;
    }

    @Override
    public KeyValue call() {
        return new KeyValue(id, AndroidVpnPlugin.probeLatency(Proxy.Type.HTTP, port, 4000).get("latencyMs"));
    }
}
