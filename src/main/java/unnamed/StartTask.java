/*
 * Polls the VPN service's static state every 100 ms for up to 30 s. On each pass it first reads
 * the plugin's cancelled flag and connectToken. The token captured at construction ties this task
 * to one connect call, so a newer connect changes connectToken and this task then answers
 * cancelled.
 */
package unnamed;

import app.tauri.plugin.Invoke;

import com.fentevex.wawa.accelerator.AndroidVpnPlugin;
import com.fentevex.wawa.accelerator.YIVPNVpnService;

import java.util.Collections;

/**
 * Waits off the UI thread for the VPN service to leave "starting" and answers connect: ok once
 * connected, the service's error once stopped, cancelled once a disconnect or newer connect came.
 */
public final class StartTask implements Runnable {
    private final AndroidVpnPlugin plugin;
    private final long token;
    private final Invoke invoke;

    public StartTask(AndroidVpnPlugin plugin, long token, Invoke invoke) {
        this.plugin = plugin;
        this.token = token;
        this.invoke = invoke;
    }

    @Override
    public void run() {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < deadline) {
            // Checked before the state, so a cancel wins even if the service has connected in the
            // meantime.
            if (plugin.cancelled || plugin.connectToken != token) {
                plugin.resolveOnUiThread(invoke, MapBuilder.build(new KeyValue("ok", false), new KeyValue("cancelled", true), new KeyValue("message", "已取消连接。")));
                return;
            }
            String state = YIVPNVpnService.state;
            if (state.equals(YIVPNVpnService.STATE_CONNECTED)) {
                plugin.resolveOnUiThread(invoke, Collections.singletonMap("ok", true));
                return;
            }
            if (state.equals(YIVPNVpnService.STATE_STOPPED)) {
                // Stopped, timeout and interrupt all fall through to the rejection below.
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Read after the loop, so the service's last error becomes the message when it set one.
        String error = YIVPNVpnService.lastError;
        invoke.reject(error == null ? "无法启动 VPN 服务。" : error, null);
    }
}
