/* Stand-in of the libbox proxy core (io.nekohasekai.libbox), written for this project from its callers. */
package io.nekohasekai.libbox;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a config: a "tun" inbound opens the platform's VPN interface (no packets are carried), a
 * "mixed" inbound serves HTTP CONNECT through the outbound its route picks ("direct" or "http").
 * The command channel for a UI client is not served.
 */
public final class CommandServer {
    private final PlatformInterface platform;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private InterfaceUpdateListener monitor;
    private boolean localResolver;

    /**
     * The handler is not kept, so this stub never calls back into it. libbox's server hands stop
     * and reload requests from its command clients to that handler.
     */
    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    public void start() {
    }

    public synchronized void startOrReloadService(String json, OverrideOptions options) throws Exception {
        Libbox.checkConfig(json);
        closeService();
        JSONObject config = new JSONObject(json);
        JSONObject route = config.optJSONObject("route");
        JSONObject dns = config.optJSONObject("dns");
        String resolver = Libbox.server(route == null ? null : route.opt("default_domain_resolver"));
        if (resolver.isEmpty() && dns != null) resolver = dns.optString("final");
        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            localResolver |= server.optString("tag").equals(resolver) && server.optString("type").equals("local");
        }
        if (route != null && route.optBoolean("auto_detect_interface")) {
            // Nothing here is routed by interface, so the reports are taken and not kept.
            monitor = (name, index, expensive, constrained) -> { };
            platform.startDefaultInterfaceMonitor(monitor);
            for (NetworkInterfaceIterator interfaces = platform.getInterfaces(); interfaces.hasNext(); ) interfaces.next();
        }
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            String type = inbound.optString("type");
            if (type.equals("tun") && platform.openTun(new TunOptions(inbound, dns != null)) <= 0) {
                closeService();
                throw new Exception("start inbound/tun: the platform gave no interface descriptor");
            }
            if (type.equals("mixed")) {
                ServerSocket listener = new ServerSocket(inbound.optInt("listen_port"), 50, InetAddress.getByName(inbound.optString("listen", "127.0.0.1")));
                open.add(listener);
                String tag = inbound.optString("tag");
                new Thread(() -> accept(listener, config, tag)).start();
            }
        }
    }

    public synchronized void closeService() {
        for (Closeable closeable : open) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
        localResolver = false;
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
    }

    public void close() {
        closeService();
    }

    private void accept(ServerSocket listener, JSONObject config, String inboundTag) {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                open.add(client);
                new Thread(() -> relay(client, config, inboundTag)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers one CONNECT request and carries the bytes both ways. */
    private void relay(Socket client, JSONObject config, String inboundTag) {
        try (Socket local = client) {
            String[] request = readHead(local.getInputStream()).split(" ");
            OutputStream out = local.getOutputStream();
            if (!request[0].equals("CONNECT") || request.length < 2) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            int colon = request[1].lastIndexOf(':');
            String host = request[1].substring(0, colon).replace("[", "").replace("]", "");
            int port = Integer.parseInt(request[1].substring(colon + 1));
            Socket remote;
            try {
                remote = dial(route(config, inboundTag), config, host, port);
            } catch (Exception e) {
                out.write(("HTTP/1.1 502 " + String.valueOf(e.getMessage()).replaceAll("[\r\n]", " ") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            open.add(remote);
            try (Socket upstream = remote) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                new Thread(() -> {
                    try {
                        local.getInputStream().transferTo(upstream.getOutputStream());
                        upstream.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                }).start();
                upstream.getInputStream().transferTo(out);
            } finally {
                open.remove(remote);
            }
        } catch (Exception ignored) {
        } finally {
            open.remove(client);
        }
    }

    /** The first rule whose inbound list holds the tag, else route.final, else the first outbound. */
    private static JSONObject route(JSONObject config, String inboundTag) throws Exception {
        JSONObject route = config.optJSONObject("route");
        JSONArray rules = route == null ? null : route.optJSONArray("rules");
        String tag = route == null ? "" : route.optString("final");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            if (Libbox.names(rules.getJSONObject(i).opt("inbound")).contains(inboundTag)) {
                tag = rules.getJSONObject(i).optString("outbound");
                break;
            }
        }
        return outbound(config, tag);
    }

    /** The outbound with the tag, or the first one for an empty tag. */
    private static JSONObject outbound(JSONObject config, String tag) throws Exception {
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            if (tag.isEmpty() || outbounds.getJSONObject(i).optString("tag").equals(tag)) return outbounds.getJSONObject(i);
        }
        throw new Exception("outbound not found: " + tag);
    }

    private Socket dial(JSONObject outbound, JSONObject config, String host, int port) throws Exception {
        String type = outbound.optString("type");
        if (type.equals("direct")) return connect(host, port);
        // Only direct and http outbounds are dialled here. The libbox core runs many more outbound
        // types, such as shadowsocks or vmess, which in this stub fail with this message.
        if (!type.equals("http")) throw new IOException("outbound type not run by this core: " + type);
        String server = outbound.optString("server");
        int serverPort = outbound.optInt("server_port");
        String detour = outbound.optString("detour");
        Socket socket = detour.isEmpty() ? connect(server, serverPort) : dial(outbound(config, detour), config, server, serverPort);
        try {
            String target = (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
            socket.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String status = readHead(socket.getInputStream());
            if (!status.startsWith("HTTP/1.1 2") && !status.startsWith("HTTP/1.0 2")) throw new IOException("http outbound: " + status);
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    private Socket connect(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(resolve(host), port), 5000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    /** Names go to the platform's resolver when the config's resolver is a "local" dns server. */
    private InetAddress resolve(String host) throws IOException {
        LocalDNSTransport transport = localResolver ? platform.localDNSTransport() : null;
        if (transport == null || host.matches("[0-9.]+|.*:.*")) return InetAddress.getByName(host);
        ExchangeContext answer = new ExchangeContext();
        transport.lookup(answer, "ip", host);
        if (answer.getResult() == null) throw new UnknownHostException(host + ": lookup failed with code " + answer.getErrorCode());
        return InetAddress.getByName(answer.getResult().split("\n")[0]);
    }

    /** The request or status line of an HTTP head, read up to its blank line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int next = in.read();
            if (next < 0) throw new IOException("connection closed");
            head.write(next);
            matched = next == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : next == '\r' ? 1 : 0;
        }
        return head.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
    }
}
