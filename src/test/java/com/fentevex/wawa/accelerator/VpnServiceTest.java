/*
 * Drives YIVPNVpnService directly through Robolectric's ServiceController, without the plugin in
 * between. Each test writes the config file into the no-backup directory, sends ACTION_START or
 * ACTION_STOP through onStartCommand, and polls the static state until it leaves "starting" or
 * reaches "stopped". The tests check the foreground notification, lastError, the config file's
 * removal after a start, the onRevoke, serviceStop and serviceReload callbacks, and how openTun
 * maps TunOptions onto the builder recorded by VpnBuilderShadow. One test blocks the service's
 * "worker" executor so that later commands queue behind it.
 */
package com.fentevex.wawa.accelerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import io.nekohasekai.libbox.TunOptions;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnBuilderShadow.class)
public class VpnServiceTest {
    ServiceController<YIVPNVpnService> controller;
    YIVPNVpnService service;
    File configFile;

    @Before
    public void setUp() {
        YIVPNVpnService.state = "stopped";
        VpnBuilderShadow.established = null;
        // create() runs onCreate. tearDown's destroy() runs onDestroy, so a running core is
        // stopped after each test.
        controller = Robolectric.buildService(YIVPNVpnService.class).create();
        service = controller.get();
        configFile = new File(service.getNoBackupFilesDir(), "yivpn-vpn-config.json");
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Polls up to 500 times with 20 ms between checks, about 10 s in all. On timeout it returns
     * without failing, leaving the caller's assertion to report the state.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(20);
    }

    void start(String config) throws Exception {
        // A null config writes nothing, so the start meets a missing file unless one is already
        // there.
        if (config != null) Files.writeString(configFile.toPath(), config);
        service.onStartCommand(new Intent(YIVPNVpnService.ACTION_START), 0, 1);
        // Waits only for "starting" to end, so the state afterwards can be either "connected" or
        // "stopped".
        waitFor(() -> !YIVPNVpnService.state.equals("starting"));
    }

    /**
     * Starts from a fresh config file each time, so one test can stop the service through several
     * paths in turn.
     */
    void stopsWith(Runnable stop) throws Exception {
        start(PluginCommandsTest.TUN);
        assertEquals("connected", YIVPNVpnService.state);
        stop.run();
        waitFor(() -> YIVPNVpnService.state.equals("stopped"));
        assertEquals("stopped", YIVPNVpnService.state);
    }

    @Test
    public void startRunsTheCoreBehindTheNotification() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        start(PluginCommandsTest.TUN);
        assertEquals("connected", YIVPNVpnService.state);
        // The foreground notification uses id 7124 with a "connecting" title. The "connected" text
        // arrives later through NotificationManager, which is why the next check polls.
        assertEquals(7124, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("YiVPN 正在连接", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        waitFor(() -> "YiVPN 已连接".equals(shadowOf(notifications).getNotification(7124).extras.getString(Notification.EXTRA_TEXT)));
        Notification shown = shadowOf(notifications).getNotification(7124);
        assertEquals("YiVPN 已连接", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("yivpn_vpn", shown.getChannelId());
        // The config file is gone once the start has read it.
        assertFalse(configFile.exists());
    }

    @Test
    public void failedStartsLeaveStoppedWithTheError() throws Exception {
        // The first start has no file and stops with the missing-file error. The second has a
        // config, but its tun inbound gets no interface descriptor, so the service stops with the
        // core's error and deletes the file as well.
        start(null);
        assertEquals("VPN 配置文件不存在。", YIVPNVpnService.lastError);
        start(PluginCommandsTest.TUN);
        assertEquals("stopped", YIVPNVpnService.state);
        assertEquals("start inbound/tun: the platform gave no interface descriptor", YIVPNVpnService.lastError);
        assertFalse(configFile.exists());
    }

    @Test
    public void stopRevokeAndCoreStopLeaveStopped() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // The three stop paths are an ACTION_STOP intent, the system revoking the VPN, and the
        // core's serviceStop callback. isStoppedBySelf shows the service called stopSelf.
        stopsWith(() -> service.onStartCommand(new Intent(YIVPNVpnService.ACTION_STOP), 0, 2));
        stopsWith(service::onRevoke);
        stopsWith(service::serviceStop);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void queuedStopsAndStartsLeaveTheNewestConfigToTheNewestStart() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        start(PluginCommandsTest.TUN);
        CountDownLatch hold = new CountDownLatch(1);
        // The blocking task holds the worker, so the stop and both starts below queue behind it in
        // order. Only one config file is written for the two starts, and after release the service
        // is expected to end connected, with no error and no file left.
        ReflectionHelpers.<ExecutorService>getField(service, "worker").execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        service.onStartCommand(new Intent(YIVPNVpnService.ACTION_STOP), 0, 2);
        Files.writeString(configFile.toPath(), PluginCommandsTest.TUN);
        service.onStartCommand(new Intent(YIVPNVpnService.ACTION_START), 0, 3);
        service.onStartCommand(new Intent(YIVPNVpnService.ACTION_START), 0, 4);
        hold.countDown();
        waitFor(() -> !YIVPNVpnService.state.equals("starting"));
        assertEquals(null, YIVPNVpnService.lastError);
        assertEquals("connected", YIVPNVpnService.state);
        assertFalse(configFile.exists());
    }

    @Test
    public void serviceReloadReloadsTheCurrentConfig() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        start(PluginCommandsTest.TUN);
        VpnBuilderShadow first = VpnBuilderShadow.established;
        service.serviceReload();
        // The reload builds a new interface with the same address. The config file was already
        // deleted by the start, so the config reloaded here is not read from that file.
        waitFor(() -> VpnBuilderShadow.established != first);
        assertNotSame(first, VpnBuilderShadow.established);
        assertEquals(List.of("10.9.0.1/24"), VpnBuilderShadow.established.addresses);
    }

    @Test
    public void openTunBuildsTheInterfaceFromTheOptions() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // Two addresses, an MTU, included and excluded routes, two packages of which one is not
        // installed, and a platform HTTP proxy with a bypass domain.
        TunOptions options = new TunOptions(new JSONObject("{\"address\":[\"172.19.0.1/30\",\"fdfe::1/126\"],\"mtu\":1400,\"auto_route\":true,"
                + "\"route_address\":[\"10.0.0.0/8\",\"2000::/3\"],\"route_exclude_address\":[\"10.1.0.0/16\"],"
                + "\"include_package\":[\"net.yivpn.app\",\"com.example.missing\"],"
                + "\"platform\":{\"http_proxy\":{\"enabled\":true,\"server\":\"127.0.0.1\",\"server_port\":8080,\"bypass_domain\":[\"lan\"]}}}"), true);
        assertTrue(service.openTun(options) > 0);
        VpnBuilderShadow tun = VpnBuilderShadow.established;
        assertEquals(1400, tun.mtu);
        assertEquals(List.of("172.19.0.1/30", "fdfe::1/126"), tun.addresses);
        assertEquals(List.of("172.19.0.2", "fdfe:0:0:0:0:0:0:2"), tun.dnsServers);
        assertEquals(List.of("10.0.0.0/8", "2000:0:0:0:0:0:0:0/3"), tun.routes);
        assertEquals(List.of("10.1.0.0/16"), tun.excludedRoutes);
        // The package that is not installed is left out, and only the installed one is allowed.
        assertEquals(List.of("net.yivpn.app"), tun.allowedApps);
        assertEquals("127.0.0.1:8080 [lan]", tun.httpProxy.getHost() + ":" + tun.httpProxy.getPort() + " " + List.of(tun.httpProxy.getExclusionList()));
    }
}
