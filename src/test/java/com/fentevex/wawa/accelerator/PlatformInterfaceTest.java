/*
 * Checks how AndroidPlatformInterface reports networks to libbox, using networks faked in
 * Robolectric's ConnectivityManager shadow. It covers interface listing, local DNS lookups,
 * default-interface monitoring and which platform protects sockets. Two custom shadows keep
 * results under the test's control: NetworkResolver returns test-set DNS answers for every
 * Network, and ProtectRecorder keeps the descriptors given to VpnService.protect. setUp empties
 * the fake network list before each test. The network helper registers a connected network with a
 * transport, capabilities and an optional interface name.
 */
package com.fentevex.wawa.accelerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.system.OsConstants;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Both shadows are installed for every test here, so all Network lookups and protect calls go
 * through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlatformInterfaceTest.NetworkResolver.class, PlatformInterfaceTest.ProtectRecorder.class})
public class PlatformInterfaceTest {
    /** Per-network DNS answers that a test sets. */
    @Implements(Network.class)
    public static class NetworkResolver extends ShadowNetwork {
        /**
         * Static and shared by all networks. null makes every lookup throw UnknownHostException,
         * which the lookup test uses to check failure. It is not reset between tests.
         */
        static InetAddress[] answers;

        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            if (answers == null) throw new UnknownHostException(host);
            return answers;
        }
    }

    /** Records the descriptors that VpnService.protect is given. */
    @Implements(android.net.VpnService.class)
    public static class ProtectRecorder extends ShadowVpnService {
        /**
         * Never cleared, so it gathers protect calls from every test in the run.
         */
        static final List<Integer> protectedFds = new ArrayList<>();

        @Implementation
        protected boolean protect(int fd) {
            protectedFds.add(fd);
            // Reports success for every descriptor.
            return true;
        }
    }

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    final AndroidPlatformInterface platform = new AndroidPlatformInterface(activity, null, null);

    @Before
    public void setUp() {
        // Clears whatever networks the shadow holds and the active network, so each test sees only
        // the networks it adds.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    Network network(int id, String name, int transport, int... capabilities) throws Exception {
        Network network = ShadowNetwork.newInstance(id);
        // The id also serves as the NetworkInfo type; the network is marked available and
        // connected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, id, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).addNetwork(network, info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        for (int capability : capabilities) shadowOf(caps).addCapability(capability);
        shadowOf(connectivity).setNetworkCapabilities(network, caps);
        // A null name registers no LinkProperties; the interface test expects such a network to be
        // left out.
        if (name != null) {
            LinkProperties link = new LinkProperties();
            link.setInterfaceName(name);
            shadowOf(connectivity).setLinkProperties(network, link);
        }
        return network;
    }

    static List<String> list(StringIterator iterator) {
        List<String> values = new ArrayList<>();
        while (iterator.hasNext()) values.add(iterator.next());
        return values;
    }

    @Test
    public void getInterfacesDescribesEachUsableNetwork() throws Exception {
        // Seven networks go in and four must come out. The ones left out are the VPN network, the
        // one with no link properties and the one whose name is only a space.
        network(20, "tun0", NetworkCapabilities.TRANSPORT_VPN, 12);
        network(21, null, NetworkCapabilities.TRANSPORT_WIFI, 12);
        network(22, " ", NetworkCapabilities.TRANSPORT_WIFI, 12);
        Network wifi = network(23, "wlan9", NetworkCapabilities.TRANSPORT_WIFI, 12, 11);
        network(24, "lo", NetworkCapabilities.TRANSPORT_CELLULAR);
        network(25, "eth9", NetworkCapabilities.TRANSPORT_ETHERNET);
        network(26, "bt9", NetworkCapabilities.TRANSPORT_BLUETOOTH);
        LinkProperties link = connectivity.getLinkProperties(wifi);
        link.setMtu(1400);
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.1.5"), 24));
        // This link-local address carries scope id 3, but the expected text has no scope.
        link.addLinkAddress(new LinkAddress(Inet6Address.getByAddress(null, InetAddress.getByName("fe80::5").getAddress(), 3), 64));
        link.addDnsServer(InetAddress.getByName("192.168.1.1"));
        // Only this route yields a gateway: the next one has no gateway and the third is not a
        // default route, so gateway lists just 192.168.1.1.
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("0.0.0.0"), 0), InetAddress.getByName("192.168.1.1"), "wlan9"));
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("0.0.0.0"), 0), null, "wlan9"));
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("10.0.0.0"), 8), InetAddress.getByName("192.168.1.2"), "wlan9"));

        List<io.nekohasekai.libbox.NetworkInterface> found = new ArrayList<>();
        for (NetworkInterfaceIterator interfaces = platform.getInterfaces(); interfaces.hasNext(); ) found.add(interfaces.next());
        assertEquals(4, found.size());
        // Results are expected in the order the networks were added. Indexes count 1, 2, 3 over
        // the kept interfaces other than lo.
        io.nekohasekai.libbox.NetworkInterface wlan = found.get(0);
        // Per these assertions, Wi-Fi is type 0, cellular 1, Ethernet 2 and Bluetooth 3; wlan9 is
        // the only network given capability 11 and the only one not metered.
        assertEquals("wlan9 1 1400 0 false", wlan.name + " " + wlan.index + " " + wlan.mtu + " " + wlan.type + " " + wlan.metered);
        assertEquals(OsConstants.IFF_UP | OsConstants.IFF_RUNNING, wlan.flags);
        assertEquals(List.of("192.168.1.5/24", "fe80:0:0:0:0:0:0:5/64"), list(wlan.addresses));
        assertEquals(List.of("192.168.1.1"), list(wlan.dnsServer));
        assertEquals(List.of("192.168.1.1"), list(wlan.gateway));
        // An interface named lo takes its index from the JVM's own loopback interface, and eth9
        // still gets 2. Lacking wlan9's capabilities, lo reports flags 0 and metered true.
        int loopback = java.net.NetworkInterface.getByName("lo").getIndex();
        assertEquals("lo " + loopback + " 1 0 true", found.get(1).name + " " + found.get(1).index + " " + found.get(1).type + " " + found.get(1).flags + " " + found.get(1).metered);
        assertEquals("eth9 2 2", found.get(2).name + " " + found.get(2).index + " " + found.get(2).type);
        assertEquals("bt9 3 3", found.get(3).name + " " + found.get(3).index + " " + found.get(3).type);
    }

    // Runs a lookup with a fresh context and returns it, so a test can read either its result or
    // its error code.
    ExchangeContext lookup(String network, String domain) {
        ExchangeContext context = new ExchangeContext();
        platform.localDNSTransport().lookup(context, network, domain);
        return context;
    }

    @Test
    public void localLookupNormalizesFiltersAndFails() throws Exception {
        // With no network active and a domain made only of dots, the lookup fails with code 3, the
        // same code an unknown host gives below.
        assertEquals(3, lookup("ip", "..").getErrorCode());
        Network wifi = network(1, "wlan9", NetworkCapabilities.TRANSPORT_WIFI, 12, 16);
        shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(wifi));
        NetworkResolver.answers = new InetAddress[] {InetAddress.getByName("10.0.0.2"), InetAddress.getByName("fd00::2"), InetAddress.getByName("10.0.0.2"), InetAddress.getByName("10.0.0.3")};
        // Spaces and trailing dots are stripped and duplicate answers dropped in first-seen order.
        // "ip" keeps both families, so four answers give three lines.
        assertEquals("10.0.0.2\nfd00:0:0:0:0:0:0:2\n10.0.0.3", lookup("ip", " example.com.. ").getResult());
        // udp4 keeps only the IPv4 answers.
        assertEquals("10.0.0.2\n10.0.0.3", lookup("udp4", "example.com").getResult());
        // The network name is matched regardless of case.
        assertEquals("fd00:0:0:0:0:0:0:2", lookup("UDP6", "example.com").getResult());
        NetworkResolver.answers = null;
        assertEquals(3, lookup("ip", "unknown.invalid").getErrorCode());
        ExchangeContext exchange = new ExchangeContext();
        // A raw DNS exchange gets error code 2, unlike the lookup failures.
        platform.localDNSTransport().exchange(exchange, new byte[12]);
        assertEquals(2, exchange.getErrorCode());
    }

    @Test
    public void defaultInterfaceMonitorReportsChangesUntilClosed() throws Exception {
        List<String> reports = new ArrayList<>();
        // Each report records name, index and the expensive flag; the constrained flag is ignored.
        InterfaceUpdateListener listener = (name, index, expensive, constrained) -> reports.add(name + " " + index + " " + expensive);
        // Started before any network exists, so the first expected report is an empty name with
        // index -1.
        platform.startDefaultInterfaceMonitor(listener);
        Network wifi = network(1, "wlan9", NetworkCapabilities.TRANSPORT_WIFI, 12, 16, 11);
        Network cell = network(2, "rmnet9", NetworkCapabilities.TRANSPORT_CELLULAR, 12);
        // A single callback serves the monitor, not one per network.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(cell));
            // With cellular active, rmnet9 is reported as expensive, since it lacks capability 11.
            callback.onAvailable(cell);
            // Once Wi-Fi is the default, changes of the mobile network still report Wi-Fi.
            shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(wifi));
            callback.onCapabilitiesChanged(cell, connectivity.getNetworkCapabilities(cell));
            callback.onLinkPropertiesChanged(cell, connectivity.getLinkProperties(cell));
            shadowOf(connectivity).removeNetwork(cell);
            // Losing the mobile network while Wi-Fi stays active gives the third wlan9 report.
            callback.onLost(cell);
            shadowOf(connectivity).removeNetwork(wifi);
            // With both networks lost, the monitor reports no default again: an empty name and -1.
            callback.onLost(wifi);
        }
        assertEquals(List.of(" -1 false", "rmnet9 1 true", "wlan9 1 false", "wlan9 1 false", "wlan9 1 false", " -1 false"), reports);
        platform.closeDefaultInterfaceMonitor(listener);
        // A second close must not throw, and no callback may remain registered afterwards.
        platform.closeDefaultInterfaceMonitor(listener);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void onlyTheServicesPlatformProtectsSockets() {
        YIVPNVpnService service = Robolectric.buildService(YIVPNVpnService.class).create().get();
        // Only the service's platform passes protect through, so 41 is recorded and the plugin's
        // 42 is not.
        YIVPNVpnService.createPlatform(service).autoDetectInterfaceControl(41);
        new AndroidVpnPlugin(activity).autoDetectInterfaceControl(42);
        assertEquals(List.of(41), ProtectRecorder.protectedFds);
    }
}
