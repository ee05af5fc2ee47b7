/*
 * Connects a Tauri front end to a libbox-based Android VPN. Its commands start and stop a VPN
 * service, report its state, open a fixed set of payment hosts and measure line latency. The
 * connect command validates the config with Libbox, writes it to the no-backup directory, asks for
 * VPN consent if needed (resuming in onVpnPermissionResult), then startVpnService hands the file
 * path to YIVPNVpnService and a StartTask thread. The connectToken and cancelled fields are shared
 * by connect, disconnect and the start path, so a disconnect made mid-start turns later steps into
 * a "cancelled" result and deletes the config file. Latency tests start short-lived in-process
 * libbox CommandServer instances behind local mixed inbounds and probe through them over HTTP,
 * while the class itself answers libbox's PlatformInterface calls.
 */
package com.fentevex.wawa.accelerator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.StreamText;
import unnamed.ServiceStarter;
import unnamed.PluginTask;
import unnamed.StartTask;
import unnamed.ConnectionTestTask;
import unnamed.Strings;
import unnamed.LatencyTask;
import unnamed.OutboundTestTask;
import unnamed.CollectionUtils;
import unnamed.Lists;
import unnamed.KeyValue;
import unnamed.CallbackResult;
import unnamed.MapBuilder;
import unnamed.TextEncodings;
import unnamed.ThreadCounts;
import unnamed.MessageLogger;

/**
 * Acts as both the Tauri plugin and the libbox platform callback. Interface control, interface
 * listing and TUN creation go to AndroidPlatformInterface, and most other platform calls return
 * fixed or empty values.
 */
@TauriPlugin
public final class AndroidVpnPlugin extends Plugin implements CommandServerHandler, PlatformInterface {
    /**
     * Delegate for the VPN-side platform callbacks. The test servers below each build their own
     * AndroidPlatformInterface instead of reusing this one.
     */
    public final AndroidPlatformInterface platformInterface;

    public final Activity activity;

    public final Object lock;

    /**
     * Config file written by connect while the system VPN consent dialog is open. It is taken and
     * cleared by onVpnPermissionResult, or deleted and cleared by disconnect.
     */
    public String pendingConfigPath;

    /**
     * Bumped by every connect and every disconnect, and a start path captures its value. Example:
     * connect sets it to 5 and a disconnect moves it to 6, so a later failure in startVpnService
     * with startToken 5 resolves as cancelled instead of rejecting.
     */
    public volatile long connectToken;

    /**
     * Set by disconnect and cleared at the start of connect. It is volatile so that threads other
     * than the caller see the latest write.
     */
    public volatile boolean cancelled;

    public AndroidVpnPlugin(Activity activity) {
        super(activity);
        this.platformInterface = new AndroidPlatformInterface(activity, null, null);
        this.activity = activity;
        this.lock = new Object();
    }

    /**
     * libbox passes socket descriptors here because usePlatformAutoDetectInterfaceControl returns
     * true.
     */
    @Override
    public void autoDetectInterfaceControl(int fd) {
        this.platformInterface.autoDetectInterfaceControl(fd);
    }

    @Override
    public void cancelNotification(String identifier, int typeID) {
    }

    @Override
    public void checkPlatformShell() {
    }

    @Override
    public void clearDNSCache() {
    }

    @Override
    public BridgeSession createBridge(BridgeOptions options) {
        return null;
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
    }

    @Override
    public void closeNeighborMonitor(NeighborUpdateListener listener) {
    }

    @Override
    public int connectSSHAgent() {
        return 0;
    }

    @Override
    public ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        // Returns an owner with no fields set, so libbox gets no per-app owner information.
        return new ConnectionOwner();
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() {
        return this.platformInterface.getInterfaces();
    }

    /**
     * Reports the system proxy as neither available nor enabled, which matches
     * setSystemProxyEnabled doing nothing.
     */
    @Override
    public SystemProxyStatus getSystemProxyStatus() {
        SystemProxyStatus systemProxyStatus = new SystemProxyStatus();
        systemProxyStatus.setAvailable(false);
        systemProxyStatus.setEnabled(false);
        return systemProxyStatus;
    }

    @Override
    public boolean includeAllNetworks() {
        return false;
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        return null;
    }

    @Override
    public String lookupSFTPServer() {
        return null;
    }

    @Override
    public PlatformUser lookupUser(String name) {
        return null;
    }

    @Override
    public ShellSession openShellSession(PlatformUser platformUser, String sshdPassword, StringIterator commands, String rawPtyTermType, int termWidth, int terminalHeight) {
        this.platformInterface.openShellSession(platformUser, sshdPassword, commands, rawPtyTermType, termWidth, terminalHeight);
        throw null;
    }

    @Override
    public int openTun(TunOptions options) {
        return this.platformInterface.openTun(options);
    }

    @Override
    public String readSystemSSHHostKey() {
        return null;
    }

    @Override
    public WIFIState readWIFIState() {
        return null;
    }

    @Override
    public void registerMyInterface(String name) {
    }

    @Override
    public void sendNotification(Notification notification) {
    }

    @Override
    public void setSystemProxyEnabled(boolean enabled) {
    }

    @Override
    public void serviceReload() {
    }

    @Override
    public void serviceStop() {
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
    }

    @Override
    public void startNeighborMonitor(NeighborUpdateListener listener) {
    }

    @Override
    public String tailscaleHostname() {
        this.platformInterface.tailscaleHostname();
        // Answers with Build.DEVICE, the build's device name.
        return Build.DEVICE;
    }

    @Override
    public void triggerNativeCrash() {
    }

    @Override
    public void writeDebugMessage(String message) {
    }

    @Override
    public boolean underNetworkExtension() {
        return false;
    }

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    @Override
    public boolean usePlatformBridge() {
        return false;
    }

    @Override
    public boolean usePlatformShell() {
        return false;
    }

    @Override
    public boolean useProcFS() {
        return true;
    }

    /**
     * Activity callback found by the name passed to startActivityForResult in connect. The pending
     * path is taken and cleared first, so a repeated callback or a later disconnect finds nothing
     * to reuse. The cancelled check runs before the result code, so a disconnect made while the
     * dialog was open resolves as cancelled even if consent was granted.
     */
    @ActivityCallback
    private final void onVpnPermissionResult(Invoke invoke, CallbackResult result) {
        String configPath = this.pendingConfigPath;
        this.pendingConfigPath = null;
        if (this.cancelled) {
            if (configPath != null) {
                new File(configPath).delete();
            }
            invoke.resolveObject(MapBuilder.build(new KeyValue("ok", false), new KeyValue("cancelled", true), new KeyValue("message", "已取消连接。")));
        } else if (result.resultCode != Activity.RESULT_OK || configPath == null) {
            if (configPath != null) {
                new File(configPath).delete();
            }
            invoke.reject("未授予 YIVPN VPN 权限。", (Exception) null);
        } else {
            // Uses the token as it stands now. If a disconnect has bumped it, later comparisons
            // made with this value still match it.
            startVpnService(configPath, invoke, this.connectToken);
        }
    }

    /**
     * Flow: new token, libbox setup, parse and validate the config, write it to disk, then either
     * wait for VPN consent or start the service at once. Any exception, including a checkConfig
     * failure, rejects with its own message or a fallback one.
     */
    @Command
    public final void connect(Invoke invoke) {
        try {
            this.cancelled = false;
            // The token is captured locally so that later steps can tell whether a disconnect has
            // run since this call began.
            long token = this.connectToken + 1;
            this.connectToken = token;
            // Libbox is set up before checkConfig, which needs the runtime ready.
            LibboxRuntime.INSTANCE.setup(this.activity);
            String config = invoke.parseArgs(ConnectArgs.class).getConfig();
            Libbox.checkConfig(config);
            String path = writeConfigFile(config);
            if (path == null) throw new IOException("无法保存 VPN 配置。");
            // Checked again after the file write, because disconnect may have run on another
            // thread while the config was being validated and saved.
            if (this.cancelled || this.connectToken != token) {
                new File(path).delete();
                invoke.resolveObject(MapBuilder.build(new KeyValue("ok", false), new KeyValue("cancelled", true), new KeyValue("message", "已取消连接。")));
                return;
            }
            // VpnService.prepare returns null when the app already holds VPN consent. Otherwise it
            // returns the intent for the system dialog.
            Intent permission = VpnService.prepare(this.activity);
            if (permission != null) {
                this.pendingConfigPath = path;
                // The invoke stays open until onVpnPermissionResult resolves or rejects it.
                startActivityForResult(invoke, permission, "onVpnPermissionResult");
                return;
            }
            startVpnService(path, invoke, token);
        } catch (Exception e) {
            String message = e.getMessage();
            invoke.reject(message == null ? "无法启动 YIVPN VPN 服务。" : message, e);
        }
    }

    @Command
    public final void disconnect(Invoke invoke) {
        // The cancel flag and the token bump come first, so an in-flight connect, consent callback
        // or StartTask sees this disconnect.
        this.cancelled = true;
        this.connectToken++;
        String pending = this.pendingConfigPath;
        if (pending != null) {
            new File(pending).delete();
        }
        this.pendingConfigPath = null;
        // If the service is already stopped, the call resolves at once without sending a stop
        // intent.
        if (YIVPNVpnService.state.equals(YIVPNVpnService.STATE_STOPPED)) {
            invoke.resolveObject(Collections.singletonMap("ok", Boolean.TRUE));
            return;
        }
        try {
            // Sends ACTION_STOP to the running service and hands the invoke to a PluginTask on its
            // own thread, so this command returns before the service has stopped.
            this.activity.startService(new Intent(this.activity, YIVPNVpnService.class).setAction(YIVPNVpnService.ACTION_STOP));
            new Thread(new PluginTask(0, this, invoke)).start();
        } catch (Exception e) {
            String message = e.getMessage();
            invoke.reject(message == null ? "无法断开 VPN。" : message, e);
        }
    }

    @Command
    public final void getVpnStatus(Invoke invoke) {
        // Only STATE_CONNECTED counts, so a service that is still starting reports false.
        invoke.resolve(new JSObject().put("connected", YIVPNVpnService.state.equals(YIVPNVpnService.STATE_CONNECTED)));
    }

    @Command
    public final void openCheckout(Invoke invoke) {
        try {
            String url = invoke.parseArgs(CheckoutArgs.class).getUrl();
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // A URI without a host becomes an empty name, which matches none of the allowed hosts.
            String hostName = host != null ? host.toLowerCase(Locale.ROOT) : null;
            if (hostName == null) {
                hostName = "";
            }
            // The host must exactly equal one of five fixed names after lower-casing. Subdomains
            // and lookalike names do not match.
            boolean trustedHost = hostName.equals("checkout.stripe.com") || hostName.equals("pm-redirects.stripe.com") || hostName.equals("hooks.stripe.com") || hostName.equals("api.xunhupay.com") || hostName.equals("api.dpweixin.com");
            if (!Strings.areEqual(uri.getScheme(), "https") || !trustedHost || uri.getUserInfo() != null) {
                throw new IllegalArgumentException("支付页面地址无效。");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(intent);
            // Resolves as soon as the view intent is handed to the system; it does not wait for
            // the page to load.
            invoke.resolve();
        } catch (Exception e) {
            String message = e.getMessage();
            invoke.reject(message == null ? "无法打开支付页面。" : message, e);
        }
    }

    @Command
    public final void testConnection(Invoke invoke) {
        TestConnectionArgs testConnection;
        try {
            // Argument parsing is done apart from the test itself so that a missing line config
            // gets its own rejection message.
            testConnection = invoke.parseArgs(TestConnectionArgs.class);
        } catch (Exception e) {
            invoke.reject("缺少线路配置，无法测试连接。", e);
            return;
        }
        // The test runs off the calling thread, and ConnectionTestTask completes the invoke.
        new Thread(new ConnectionTestTask(testConnection, this, invoke, 0)).start();
    }

    /**
     * The config parameter is the path of the saved config file, not JSON. Shared service state is
     * set to starting with no error before the intent is sent, so status queries reflect the
     * attempt at once.
     */
    public final void startVpnService(String config, Invoke invoke, long startToken) {
        try {
            YIVPNVpnService.state = YIVPNVpnService.STATE_STARTING;
            YIVPNVpnService.lastError = null;
            Intent startIntent = new Intent(this.activity, YIVPNVpnService.class).setAction(YIVPNVpnService.ACTION_START).putExtra(YIVPNVpnService.EXTRA_CONFIG_PATH, config);
            // From API 26 the service is started through the foreground-service path, and on older
            // releases with a plain startService.
            if (Build.VERSION.SDK_INT >= 26) {
                ServiceStarter.startForegroundService(this.activity, startIntent);
            } else {
                this.activity.startService(startIntent);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            YIVPNVpnService.state = YIVPNVpnService.STATE_STOPPED;
            YIVPNVpnService.lastError = message;
            new File(config).delete();
            if (this.cancelled || this.connectToken != startToken) {
                invoke.resolveObject(MapBuilder.build(new KeyValue("ok", false), new KeyValue("cancelled", true), new KeyValue("message", "已取消连接。")));
            } else {
                String message2 = e.getMessage();
                invoke.reject(message2 == null ? "无法启动 VPN 服务。" : message2, e);
            }
            return;
        }
        // Only a successful dispatch reaches this point. StartTask gets the token to complete the
        // invoke.
        new Thread(new StartTask(this, startToken, invoke)).start();
    }

    /**
     * Writes to a .tmp file, then renames it over the fixed final name, so a partly written config
     * never sits at the final path. The old file is deleted first, and any failed delete or rename
     * logs a message and returns null, which connect turns into an IOException. Each connect
     * overwrites the previous file.
     */
    public final String writeConfigFile(String configJSON) throws IOException, IllegalAccessException, InvocationTargetException {
        File configFile = new File(this.activity.getNoBackupFilesDir(), "yivpn-vpn-config.json");
        File temporaryFile = new File(this.activity.getNoBackupFilesDir(), "yivpn-vpn-config.json.tmp");
        try (FileOutputStream stream = new FileOutputStream(temporaryFile)) {
            StreamText.write(stream, configJSON, TextEncodings.DEFAULT);
        }
        if (configFile.exists() && !configFile.delete()) {
            MessageLogger.log("无法更新 VPN 配置。");
            return null;
        } else if (temporaryFile.renameTo(configFile)) {
            return configFile.getAbsolutePath();
        } else {
            MessageLogger.log("无法保存 VPN 配置。");
            return null;
        }
    }

    public final void resolveOnUiThread(Invoke invoke, Map payload) {
        // Posts a PluginTask with selector 2 to the UI thread to resolve the invoke with the
        // payload.
        this.activity.runOnUiThread(new PluginTask(invoke, payload, 2));
    }

    /**
     * Maps target id to host and probes all targets in parallel. After invokeAll returns, every
     * future is either done or cancelled, so each short get either yields an id/latency pair or
     * throws and is skipped. Example: targets {a, b} where only b finishes gives results {b: 120,
     * a: null}, with missing ids added after the measured ones.
     */
    public final Map measureLatencies(Map targets) throws InterruptedException {
        Map results = new LinkedHashMap();
        ExecutorService executor = Executors.newFixedThreadPool(ThreadCounts.forTasks(targets.size()));
        try {
            List tasks = new ArrayList(targets.size());
            for (Map.Entry entry : (Set<Map.Entry>) targets.entrySet()) {
                String targetID = (String) entry.getKey();
                String host = (String) entry.getValue();
                tasks.add(new LatencyTask(this, targetID, host));
            }
            // invokeAll cancels any task still running after 4 seconds overall.
            for (Object futureValue : executor.invokeAll(tasks, 4L, TimeUnit.SECONDS)) {
                Future future = (Future) futureValue;
                try {
                    KeyValue result = (KeyValue) future.get(100L, TimeUnit.MILLISECONDS);
                    String targetID = (String) result.key;
                    Long latency = (Long) result.value;
                    results.put(targetID, latency);
                } catch (Throwable ignored) {
                }
            }
            for (String targetID : (Set<String>) targets.keySet()) {
                if (!results.containsKey(targetID)) {
                    results.put(targetID, null);
                }
            }
            return MapBuilder.build(new KeyValue("ok", true), new KeyValue("results", results));
        } finally {
            // shutdownNow interrupts any worker still running when the method exits, whether it
            // returned or threw.
            executor.shutdownNow();
        }
    }

    /**
     * Merges every proxy config into one libbox config. Each config gets its own loopback mixed
     * inbound, outbounds with tags prefixed "n<index>_", and a route rule from that inbound to its
     * chosen outbound. The outbounds are probed in parallel, and a config that cannot be parsed or
     * has no usable outbound maps to null.
     */
    public final Map testProxyLatencies(Map proxyConfigs) throws Exception {
        LibboxRuntime.INSTANCE.setup(this.activity);
        JSONArray inbounds = new JSONArray();
        JSONArray outbounds = new JSONArray();
        JSONArray rules = new JSONArray();
        List mappings = new ArrayList();
        Map results = new LinkedHashMap();
        // Sockets bound to port 0 reserve free local ports. They are all closed in the finally
        // block before libbox binds those ports.
        List<ServerSocket> serverSockets = new ArrayList<>();

        // Every config gets its own local mixed inbound routed to its namespaced outbounds.
        try {
            int index = 0;
            for (Map.Entry entry : (Set<Map.Entry>) proxyConfigs.entrySet()) {
                // The index moves forward even for configs that are skipped, so prefixes stay
                // unique across the merged config.
                int currentIndex = index++;
                String id = (String) entry.getKey();
                String value = (String) entry.getValue();

                try {
                    JSONObject config = new JSONObject(value);
                    JSONArray sourceOutbounds = config.optJSONArray("outbounds");
                    if (sourceOutbounds == null || sourceOutbounds.length() == 0) {
                        results.put(id, null);
                        continue;
                    }

                    // Usable tags leave out the "direct" and "dns-out" tags and any outbound of
                    // type dns, because the merged config supplies its own direct outbound.
                    Set availableTags = new LinkedHashSet();
                    for (int i = 0; i < sourceOutbounds.length(); i++) {
                        JSONObject outbound = sourceOutbounds.optJSONObject(i);
                        if (outbound == null) {
                            continue;
                        }

                        String tag = outbound.optString("tag", "");
                        String type = outbound.optString("type", "");
                        if (!tag.isEmpty() && !tag.equals("direct") && !tag.equals("dns-out") && !Strings.areEqual(type, "dns")) {
                            availableTags.add(tag);
                        }
                    }

                    JSONObject route = config.optJSONObject("route");
                    // A config with a route object but no "final" falls back to "proxy". A config
                    // with no route object ends up with an empty tag, which never matches.
                    String finalTag = route != null ? route.optString("final", "proxy") : null;
                    if (finalTag == null) {
                        finalTag = "";
                    }

                    // An unusable final tag is replaced by the first usable tag in declaration
                    // order. Example: tags [direct, a, b] with final "proxy" gives "a".
                    if (!availableTags.contains(finalTag)) {
                        finalTag = (String) CollectionUtils.firstOrNull(availableTags);
                    }

                    if (finalTag == null) {
                        results.put(id, null);
                        continue;
                    }

                    ServerSocket socket = new ServerSocket(0);
                    serverSockets.add(socket);
                    int localPort = socket.getLocalPort();
                    String prefix = "n" + currentIndex + "_";

                    for (int i = 0; i < sourceOutbounds.length(); i++) {
                        JSONObject source = sourceOutbounds.optJSONObject(i);
                        if (source == null) {
                            continue;
                        }

                        String tag = source.optString("tag", "");
                        String type = source.optString("type", "");
                        if (tag.equals("direct") || tag.equals("dns-out") || Strings.areEqual(type, "dns")) {
                            continue;
                        }

                        // Copied by round-tripping through text, so renaming the tag and detour
                        // leaves the source JSON unchanged.
                        JSONObject namespaced = new JSONObject(source.toString());
                        namespaced.put("tag", prefix + tag);
                        String detour = namespaced.optString("detour", "");
                        // A detour is prefixed only when it names a usable tag from this same
                        // config. Others, such as "direct", are left as they are and resolve
                        // against the shared outbounds.
                        if (detour.length() > 0 && availableTags.contains(detour)) {
                            namespaced.put("detour", prefix + detour);
                        }

                        outbounds.put(namespaced);
                    }

                    String inboundTag = "in_" + currentIndex;
                    inbounds.put(new JSONObject().put("type", "mixed").put("tag", inboundTag).put("listen", "127.0.0.1").put("listen_port", localPort));
                    // Traffic arriving on this config's inbound is routed to its prefixed final
                    // outbound.
                    rules.put(new JSONObject().put("inbound", new JSONArray().put(inboundTag)).put("action", "route").put("outbound", prefix + finalTag));
                    mappings.add(new KeyValue(id, localPort));
                } catch (Exception ignored) {
                    results.put(id, null);
                }
            }
        } finally {
            for (ServerSocket serverSocket : serverSockets) {
                try {
                    serverSocket.close();
                } catch (Throwable ignored) {
                }
            }
        }

        // With no config to probe, the result holds only the nulls recorded above.
        if (mappings.isEmpty()) {
            return MapBuilder.build(new KeyValue("ok", true), new KeyValue("results", results));
        }

        // One shared direct outbound serves as the route's final and as the target of unprefixed
        // "direct" detours.
        outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));
        JSONObject dns = new JSONObject()
                .put("servers", new JSONArray()
                        .put(new JSONObject().put("type", "udp").put("tag", "direct-dns").put("server", "223.5.5.5"))
                        .put(new JSONObject().put("type", "local").put("tag", "local-dns")))
                .put("final", "direct-dns");
        // Unmatched traffic goes direct. Warn-level logging keeps the test service quiet.
        JSONObject config = new JSONObject()
                .put("log", new JSONObject().put("level", "warn"))
                .put("dns", dns)
                .put("inbounds", inbounds)
                .put("outbounds", outbounds)
                .put("route", new JSONObject().put("auto_detect_interface", true).put("default_domain_resolver", "direct-dns").put("rules", rules).put("final", "direct"));
        String configJSON = config.toString();
        // An invalid merged config throws out of the method before any server starts.
        Libbox.checkConfig(configJSON);

        // This plugin is the command-server handler, with a fresh platform interface that is
        // separate from the VPN one.
        CommandServer server = new CommandServer(this, new AndroidPlatformInterface(this.activity, null, null));
        ExecutorService executor = Executors.newFixedThreadPool(ThreadCounts.forTasks(mappings.size()));
        try {
            server.start();
            server.startOrReloadService(configJSON, new OverrideOptions());
            List tasks = new ArrayList(mappings.size());
            for (Object value : mappings) {
                KeyValue mapping = (KeyValue) value;
                String id = (String) mapping.key;
                int port = ((Number) mapping.value).intValue();
                tasks.add(new OutboundTestTask(this, id, port));
            }

            // The whole batch of outbound probes gets a 5-second budget, and unfinished tasks are
            // cancelled.
            for (Object futureValue : executor.invokeAll(tasks, 5L, TimeUnit.SECONDS)) {
                Future future = (Future) futureValue;
                try {
                    KeyValue result = (KeyValue) future.get(100L, TimeUnit.MILLISECONDS);
                    String id = (String) result.key;
                    Long latency = (Long) result.value;
                    results.put(id, latency);
                } catch (Throwable ignored) {
                }
            }

            // Any config that has a port but no measured latency is reported as null.
            for (Object value : mappings) {
                String id = (String) ((KeyValue) value).key;
                if (!results.containsKey(id)) {
                    results.put(id, null);
                }
            }

            return MapBuilder.build(new KeyValue("ok", true), new KeyValue("results", results));
        } finally {
            executor.shutdownNow();
            try {
                server.closeService();
            } catch (Throwable ignored) {
            }
            server.close();
        }
    }

    /**
     * Tests a single line config by replacing all its inbounds with one loopback mixed inbound,
     * then probing through it.
     */
    public final Map testLineConfig(String configJSON) throws Exception {
        LibboxRuntime.INSTANCE.setup(this.activity);
        int localPort;
        // The port is reserved only long enough to read its number, then released for libbox to
        // bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            localPort = socket.getLocalPort();
        }
        JSONObject config = new JSONObject(configJSON);
        JSONObject inbound = new JSONObject().put("type", "mixed").put("tag", "yivpn-line-test")
                .put("listen", "127.0.0.1").put("listen_port", localPort);
        config.put("inbounds", new JSONArray().put(inbound));
        String testConfig = config.toString();
        Libbox.checkConfig(testConfig);
        CommandServer server = new CommandServer(this, new AndroidPlatformInterface(this.activity, null, null));
        try {
            server.start();
            server.startOrReloadService(testConfig, new OverrideOptions());
            // Probes through the inbound as an HTTP proxy with 5-second timeouts. A failed probe
            // throws, and the finally block still shuts the server down.
            return probeLatency(Proxy.Type.HTTP, localPort, 5000);
        } finally {
            try {
                server.closeService();
            } catch (Throwable ignored) {
            }
            server.close();
        }
    }

    /**
     * Tries three fixed generate_204 URLs in order and returns on the first 2xx status. A null
     * proxyType connects directly. Latency is measured from before the first attempt, so failed
     * earlier targets add to it. Example: a first target that times out after 5000 ms and a second
     * that answers 300 ms later report about 5300 ms.
     */
    public static Map probeLatency(Proxy.Type proxyType, int proxyPort, int timeoutMs) {
        List targets = Lists.of("https://www.gstatic.com/generate_204", "https://www.google.com/generate_204", "https://cp.cloudflare.com/generate_204");
        Proxy proxy = proxyType != null ? new Proxy(proxyType, new InetSocketAddress("127.0.0.1", proxyPort)) : null;
        long startedAt = SystemClock.elapsedRealtime();
        List failures = new ArrayList();

        for (Object targetValue : targets) {
            String target = (String) targetValue;
            HttpURLConnection connection;
            try {
                // A failure to open or cast the connection is recorded and the next target is
                // tried.
                URLConnection raw = proxy == null ? new URL(target).openConnection() : new URL(target).openConnection(proxy);
                connection = (HttpURLConnection) raw;
            } catch (Exception e) {
                String message = e.getMessage();
                failures.add(message == null ? "连接失败" : message);
                continue;
            }

            // The connect and read timeouts each apply on their own, so one target can take up to
            // about twice timeoutMs.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            try {
                int status = connection.getResponseCode();
                // Any 2xx status counts as success, including the expected 204. The body stream is
                // only closed, never read.
                if (200 <= status && status < 300) {
                    InputStream input = connection.getInputStream();
                    if (input != null) {
                        input.close();
                    }
                    long latency = SystemClock.elapsedRealtime() - startedAt;
                    return MapBuilder.build(new KeyValue("ok", true), new KeyValue("message", "线路连通正常，延迟 " + latency + " ms。"), new KeyValue("latencyMs", latency));
                }
                // A non-2xx status is recorded with its URL and the next target is tried.
                failures.add(target + " 返回 HTTP " + status);
            } catch (Exception e) {
                String message = e.getMessage();
                failures.add(message == null ? "连接失败" : message);
            } finally {
                connection.disconnect();
            }
        }

        // If every target fails, the joined failure messages become the exception text, cut to at
        // most 600 characters.
        String message = CollectionUtils.join(failures, "；", null, 62);
        int limit = Math.min(message.length(), 600);
        throw new IllegalStateException(message.substring(0, limit));
    }

    public static final class Companion {}
}
