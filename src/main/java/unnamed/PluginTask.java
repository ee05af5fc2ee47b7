/*
 * Runs one of two jobs depending on kind. Kind 2 resolves the invoke with its payload at once.
 * Every other kind polls the service's static state every 100 ms for up to 30 s and answers
 * through the plugin on the UI thread.
 */
package unnamed;

import app.tauri.plugin.Invoke;

import com.fentevex.wawa.accelerator.AndroidVpnPlugin;
import com.fentevex.wawa.accelerator.YIVPNVpnService;

import java.util.Collections;
import java.util.Map;

/** Kind 0 waits for the VPN service to stop and answers disconnect; kind 2 answers invoke with payload. */
public final class PluginTask implements Runnable {
    private final int kind;
    private final AndroidVpnPlugin plugin;
    private final Invoke invoke;
    private final Map payload;

    public PluginTask(int kind, AndroidVpnPlugin plugin, Invoke invoke) {
        this.kind = kind;
        this.plugin = plugin;
        this.invoke = invoke;
        this.payload = null;
    }

    public PluginTask(Invoke invoke, Map payload, int kind) {
        this.kind = kind;
        this.plugin = null;
        this.invoke = invoke;
        this.payload = payload;
    }

    @Override
    public void run() {
        // The second constructor leaves plugin null, so only kind 2 can run on an instance built
        // with it.
        if (kind == 2) {
            invoke.resolveObject(payload);
            return;
        }
        // Thirty seconds from now; passing it rejects the same way an interrupt does.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!YIVPNVpnService.state.equals(YIVPNVpnService.STATE_STOPPED)) {
            try {
                // Throwing into its own catch lets the timeout reuse the interrupt's rejection
                // path.
                if (System.nanoTime() > deadline) throw new InterruptedException();
                Thread.sleep(100);
            } catch (InterruptedException e) {
                invoke.reject("无法断开 VPN。", null);
                return;
            }
        }
        plugin.resolveOnUiThread(invoke, Collections.singletonMap("ok", true));
    }
}
