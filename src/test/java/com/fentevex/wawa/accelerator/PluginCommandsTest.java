/*
 * Robolectric tests that send the plugin's commands through VpnPluginHost and check each Invoke's
 * result or error. They also check the static service state, the interface recorded by
 * VpnBuilderShadow, and whether the config file in the no-backup directory exists. A connect does
 * not finish on its own: the test answers the permission step with host.consent, and then waits
 * with host.await before reading the answer. Both setUp and tearDown run around every test, so no
 * connection or static value carries over into the next one.
 */
package com.fentevex.wawa.accelerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.tauri.plugin.Invoke;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnBuilderShadow.class)
public class PluginCommandsTest {
    static final String TUN = "{\"inbounds\":[{\"type\":\"tun\",\"tag\":\"tun\",\"address\":\"10.9.0.1/24\",\"auto_route\":true}],"
            + "\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"}]}";
    static final String OK = "{\"ok\":true}";

    VpnPluginHost host;
    File configFile;

    @Before
    public void setUp() {
        // Both values are static, so without this reset a state or an interface left by an earlier
        // test would satisfy the assertions here.
        YIVPNVpnService.state = "stopped";
        VpnBuilderShadow.established = null;
        host = new VpnPluginHost();
        configFile = new File(host.activity.getNoBackupFilesDir(), "yivpn-vpn-config.json");
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects even when the test left a connect waiting for consent, so the next test
        // starts from a stopped service.
        host.call("disconnect", "{}");
        host.await(30);
    }

    /**
     * The config goes in as a JSON string under "config". When consent is still pending, the
     * returned Invoke has neither a result nor an error yet.
     */
    Invoke connect(String config) throws Exception {
        Invoke invoke = host.call("connect", new JSONObject().put("config", config).toString());
        host.await(30);
        return invoke;
    }

    @Test
    public void getVpnStatusReadsNotConnected() throws Exception {
        assertEquals("{\"connected\":false}", host.call("getVpnStatus", "{}").getResult());
    }

    @Test
    public void connectWithConsentGrantedEndsConnected() throws Exception {
        Invoke connect = connect(TUN);
        host.consent(true);
        host.await(30);
        assertEquals(OK, connect.getResult());
        assertEquals("connected", YIVPNVpnService.state);
        assertEquals(List.of("10.9.0.1/24"), VpnBuilderShadow.established.addresses);
        assertEquals("{\"connected\":true}", host.call("getVpnStatus", "{}").getResult());
    }

    @Test
    public void refusedConsentRejectsAndLeavesNoConfigFile() throws Exception {
        Invoke connect = connect(TUN);
        // The config is written to disk before consent is asked. A refusal must then delete it
        // again.
        assertTrue(configFile.exists());
        host.consent(false);
        assertEquals("未授予 YIVPN VPN 权限。", connect.getError());
        assertFalse(configFile.exists());
    }

    @Test
    public void invalidConfigRejectsBeforeAnyFileIsWritten() throws Exception {
        // Each input fails validation before anything is written. The first names a route.final
        // outbound that does not exist, and the second carries no config at all.
        assertEquals("route final: tag not found: proxy", connect("{\"outbounds\":[],\"route\":{\"final\":\"proxy\"}}").getError());
        assertEquals("decode config: not a JSON object", host.call("connect", "{}").getError());
        assertFalse(configFile.exists());
    }

    @Test
    public void disconnectAfterConnectAnswersOnceStopped() throws Exception {
        // Robolectric's VpnService.prepare returns the intent set here, so null stands for consent
        // already given, and connect answers without a consent step.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(OK, connect(TUN).getResult());
        Invoke disconnect = host.call("disconnect", "{}");
        host.await(30);
        assertEquals(OK, disconnect.getResult());
        assertEquals("stopped", YIVPNVpnService.state);
    }

    @Test
    public void disconnectDuringConsentCancelsConnect() throws Exception {
        Invoke connect = connect(TUN);
        // Disconnect answers at once while connect still waits. The consent that arrives
        // afterwards then ends the connect as cancelled instead of connected.
        assertEquals(OK, host.call("disconnect", "{}").getResult());
        host.consent(true);
        host.await(30);
        assertEquals("{\"ok\":false,\"cancelled\":true,\"message\":\"已取消连接。\"}", connect.getResult());
        assertFalse(configFile.exists());
    }

    @Test
    public void openCheckoutOpensOnlyAllowedHttpsPages() throws Exception {
        assertEquals("{}", host.call("openCheckout", "{\"url\":\"https://checkout.stripe.com/c/pay/1\"}").getResult());
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://checkout.stripe.com/c/pay/1", view.getDataString());
        // Plain http, another host, and a URL with user info before the allowed host are each
        // rejected.
        for (String url : List.of("http://checkout.stripe.com/pay", "https://example.com/pay", "https://user@checkout.stripe.com/pay")) {
            assertEquals("支付页面地址无效。", host.call("openCheckout", "{\"url\":\"" + url + "\"}").getError());
        }
    }
}
