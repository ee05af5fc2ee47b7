package com.fentevex.wawa.accelerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.tauri.plugin.Invoke;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestConnectionTest {
    /**
     * Latency checks allow 50 ms of slack below this, so a result must be at least 350 ms.
     */
    static final int ANSWER_WAIT_MS = 400;
    static int proxyPort;

    final VpnPluginHost host = new VpnPluginHost();

    /** A local TLS server answering 204 after ANSWER_WAIT_MS, and an HTTP proxy that tunnels CONNECT to it, or to a local port. */
    @BeforeClass
    public static void startServers() throws Exception {
        File store = File.createTempFile("tls", ".p12");
        // Only the unique temporary path is wanted. The empty file is removed so that keytool
        // creates the keystore itself at that path.
        store.delete();
        // Uses the running JDK's keytool to make an RSA key and a self-signed certificate valid
        // for 2 days. waitFor holds setup until the store file exists and can be loaded.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "tls",
                "-dname", "CN=www.gstatic.com", "-validity", "2", "-keystore", store.getPath(), "-storepass", "secret123").start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret123".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret123".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so clients built from this context accept
        // the self-signed certificate.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // These defaults are process-wide. Any HttpsURLConnection the code under test opens in
        // this JVM therefore uses this context and accepts every host name.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((name, session) -> true);
        ServerSocket tlsServer = tls.getServerSocketFactory().createServerSocket(0);
        serve(tlsServer, client -> {
            readHead(client);
            try {
                Thread.sleep(ANSWER_WAIT_MS);
            } catch (InterruptedException ignored) {
            }
            write(client, "HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n");
        });
        ServerSocket proxy = new ServerSocket(0);
        proxyPort = proxy.getLocalPort();
        serve(proxy, client -> {
            String target = readHead(client).split(" ")[1];
            int port = target.startsWith("127.0.0.1:") ? Integer.parseInt(target.substring(10)) : tlsServer.getLocalPort();
            // When this connect fails, as on a closed port, the handler throws before any reply.
            // serve then closes the client, which sees the connection end with no status line.
            try (Socket upstream = new Socket("127.0.0.1", port)) {
                write(client, "HTTP/1.1 200 Connection established\r\n\r\n");
                // Copies client-to-upstream on its own thread. When the upstream-to-client copy
                // ends, the try blocks close both sockets.
                new Thread(() -> pipe(client, upstream)).start();
                pipe(upstream, client);
            }
        });
    }

    interface Handler {
        void handle(Socket client) throws IOException;
    }

    /**
     * The accept loop runs on a daemon thread so the servers never keep the JVM alive. Each
     * connection is handled on its own thread and closed afterwards, and an accept failure ends
     * the loop.
     */
    static void serve(ServerSocket server, Handler handler) {
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> {
                        try (client) {
                            handler.handle(client);
                        } catch (IOException ignored) {
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Reads one byte at a time so nothing past the blank line is consumed. Whatever follows stays
     * in the stream for pipe to carry.
     */
    static String readHead(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
        return head.toString();
    }

    static void write(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Ends on end of stream or on any error, since a side closing its socket is the normal way a
     * tunnel ends here.
     */
    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    /**
     * Binds a free port and releases it at once, giving a port number that has no listener behind
     * it.
     */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String http(String tag, int port, String detour) {
        return "{\"type\":\"http\",\"tag\":\"" + tag + "\",\"server\":\"127.0.0.1\",\"server_port\":" + port + ",\"detour\":\"" + detour + "\"}";
    }

    /**
     * route.final is always "proxy", so every config built this way needs an outbound tagged
     * "proxy".
     */
    static String line(String... outbounds) {
        return "{\"outbounds\":[" + String.join(",", outbounds) + "],\"route\":{\"final\":\"proxy\"}}";
    }

    Invoke test(String key, Object value) throws Exception {
        // A Map goes in as a nested JSON object keyed by id, while any other value is sent as it
        // is.
        Invoke invoke = host.call("testConnection", new JSONObject().put(key, value instanceof Map ? new JSONObject((Map) value) : value).toString());
        host.await(60);
        return invoke;
    }

    @Test
    public void noConfigRejects() throws Exception {
        // A config of only whitespace counts as missing.
        assertEquals("缺少线路配置，无法测试连接。", test("config", " ").getError());
    }

    @Test
    public void oneConfigAnswersLatencyThroughItsOutbound() throws Exception {
        JSONObject answer = new JSONObject(test("config", line(http("proxy", proxyPort, ""))).getResult());
        assertEquals(true, answer.get("ok"));
        long latency = answer.getLong("latencyMs");
        assertTrue(answer.toString(), latency >= ANSWER_WAIT_MS - 50);
        assertEquals("线路连通正常，延迟 " + latency + " ms。", answer.get("message"));
    }

    @Test
    public void oneConfigRejectsWithEachTargetsFailure() throws Exception {
        String error = test("config", line(http("proxy", closedPort(), ""))).getError();
        // The rejection joins one failure per target with "；". All three targets fail, and the
        // third reports the 502 carrying Connection refused from dialling the closed port.
        assertEquals(3, error.split("；").length);
        assertTrue(error, error.split("；")[2].contains("502 Connection refused"));
        // An outbound type of 150 characters makes the failures long. The test expects the whole
        // rejection to be exactly 600 characters.
        String longType = "{\"type\":\"" + "x".repeat(150) + "\",\"tag\":\"proxy\"}";
        assertEquals(600, test("config", line(longType)).getError().length());
    }

    @Test
    public void severalConfigsGiveALatencyOrNullForEachId() throws Exception {
        Map<String, String> configs = Map.of(
                "usable", line(http("proxy", proxyPort, "")),
                "detour", line(http("proxy", proxyPort, "hop"), http("hop", proxyPort, "")),
                "empty", "{\"outbounds\":[]}",
                "text", "not json",
                "direct", "{\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"}]}");
        JSONObject results = new JSONObject(test("proxyConfigs", configs).getResult()).getJSONObject("results");
        // All five ids appear in the results. The three unusable ones give JSON null rather than
        // being left out.
        assertEquals(5, results.length());
        assertTrue(results.toString(), results.getLong("usable") >= ANSWER_WAIT_MS - 50);
        assertTrue(results.toString(), results.getLong("detour") >= ANSWER_WAIT_MS - 50);
        for (String id : new String[] {"empty", "text", "direct"}) assertEquals(JSONObject.NULL, results.get(id));
    }

    @Test
    public void targetsGiveALatencyOrNullForEachHost() throws Exception {
        // The socket is listening but never accepts. The TCP connect still completes through the
        // backlog, so "open" gives a number and "closed" gives null.
        try (ServerSocket listening = new ServerSocket(0)) {
            Map<String, String> targets = Map.of("open", "127.0.0.1:" + listening.getLocalPort(), "closed", "127.0.0.1:" + closedPort());
            JSONObject results = new JSONObject(test("targets", targets).getResult()).getJSONObject("results");
            assertTrue(results.toString(), results.get("open") instanceof Number);
            assertEquals(JSONObject.NULL, results.get("closed"));
        }
    }
}
