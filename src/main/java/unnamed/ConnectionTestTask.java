/*
 * Picks one of three latency tests from testConnection's arguments and answers the Invoke with the
 * map the chosen plugin method returns. Targets win over proxyConfigs, which win over a single
 * config. An empty map or a blank config counts as absent.
 */
package unnamed;

import app.tauri.plugin.Invoke;

import com.fentevex.wawa.accelerator.AndroidVpnPlugin;
import com.fentevex.wawa.accelerator.TestConnectionArgs;

import java.util.Map;

/** Runs the test that testConnection's arguments ask for, off the UI thread. */
public final class ConnectionTestTask implements Runnable {
    private final TestConnectionArgs args;
    private final AndroidVpnPlugin plugin;
    private final Invoke invoke;

    public ConnectionTestTask(TestConnectionArgs args, AndroidVpnPlugin plugin, Invoke invoke, int kind) {
        this.args = args;
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override
    public void run() {
        try {
            Map targets = args.getTargets();
            Map proxyConfigs = args.getProxyConfigs();
            String config = args.getConfig();
            Map result;
            if (targets != null && !targets.isEmpty()) {
                result = plugin.measureLatencies(targets);
            } else if (proxyConfigs != null && !proxyConfigs.isEmpty()) {
                result = plugin.testProxyLatencies(proxyConfigs);
            } else if (config != null && !config.isBlank()) {
                result = plugin.testLineConfig(config);
            } else {
                // With none of the three inputs present, the call is rejected without running any
                // test.
                invoke.reject("缺少线路配置，无法测试连接。", null);
                return;
            }
            // The success answer is handed to the plugin to deliver on the UI thread.
            plugin.resolveOnUiThread(invoke, result);
        } catch (Exception e) {
            String message = e.getMessage();
            // Any exception from a test becomes the rejection, with a fixed fallback message when
            // it has none.
            invoke.reject(message == null ? "连接测试失败。" : message, e);
        }
    }
}
