/*
 * Records, under Robolectric, what the code that opens the tun interface asks of
 * VpnService.Builder, instead of letting the framework build an interface. Each builder call
 * stores its argument in this shadow's lists or fields and returns the real builder, so chained
 * calls keep working. establish publishes the shadow in the static established field for a harness
 * to print, then returns a descriptor from a fresh pipe. toString renders the whole recorded
 * interface on one line.
 */
package com.fentevex.wawa.accelerator;

import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Android's part of openTun under Robolectric, whose VpnService.Builder can't add addresses, DNS
 * servers or apps: records the interface, refuses packages that are not installed, and establishes
 * a pipe's read end as the tun descriptor.
 */
@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    /** The interface of the last establish. */
    public static volatile VpnBuilderShadow established;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    /**
     * Both addRoute overloads fill this list; the IpPrefix form stores whatever IpPrefix.toString
     * gives.
     */
    public final List<String> routes = new ArrayList<>();
    public final List<String> excludedRoutes = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    /**
     * Stays 0 until setMtu is called.
     */
    public int mtu;
    public ProxyInfo httpProxy;

    /**
     * Every builder method returns this object, so calls chained on the real builder keep reaching
     * the shadow.
     */
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(IpPrefix prefix) {
        routes.add(prefix.toString());
        return builder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        excludedRoutes.add(prefix.toString());
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // The lookup's result is discarded. It matters only because its NameNotFoundException
        // escapes before the add, leaving the list unchanged.
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        allowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        disallowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setHttpProxy(ProxyInfo proxy) {
        httpProxy = proxy;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // This is set before the pipe is made. The harness compares it by identity with the last
        // one it printed, so each newly established builder is printed once.
        established = this;
        // createPipe returns the read end at index 0 and the write end at index 1.
        return ParcelFileDescriptor.createPipe()[0];
    }

    @Override
    public String toString() {
        String proxy = httpProxy == null ? "none" : httpProxy.getHost() + ":" + httpProxy.getPort() + " bypass " + Arrays.toString(httpProxy.getExclusionList());
        return "interface mtu " + mtu + " addresses " + addresses + " dns " + dnsServers + " routes " + routes + " excluded " + excludedRoutes
                + " apps " + allowedApps + " disallowed " + disallowedApps + " proxy " + proxy;
    }
}
