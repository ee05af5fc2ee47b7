package unnamed;

import android.net.IpPrefix;
import android.net.VpnService;

import java.net.InetAddress;

/** IpPrefix routes of API 33 and later. */
public final class d0 {
    public static IpPrefix c(InetAddress address, int prefixLength) {
        return new IpPrefix(address, prefixLength);
    }

    public static void i(VpnService.Builder builder, IpPrefix prefix) {
        builder.addRoute(prefix);
    }

    public static void l(VpnService.Builder builder, IpPrefix prefix) {
        builder.excludeRoute(prefix);
    }
}
