/* Stand-in of the libbox proxy core (io.nekohasekai.libbox), written for this project from its callers. */
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The VPN interface that a "tun" inbound asks the platform for. */
public final class TunOptions {
    private final List<String> inet4Address = new ArrayList<>();
    private final List<String> inet6Address = new ArrayList<>();
    private final List<String> inet4Route = new ArrayList<>();
    private final List<String> inet6Route = new ArrayList<>();
    private final List<String> inet4Exclude = new ArrayList<>();
    private final List<String> inet6Exclude = new ArrayList<>();
    private final List<String> includePackage = new ArrayList<>();
    private final List<String> excludePackage = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> bypassDomain = new ArrayList<>();
    private final int mtu;
    private final boolean autoRoute;
    private final DNSMode dnsMode;
    private final boolean httpProxy;
    private final String httpProxyServer;
    private final int httpProxyPort;

    /** Reads the tun inbound's fields; hasDns tells whether the config has a dns section. */
    public TunOptions(JSONObject tun, boolean hasDns) throws UnknownHostException {
        split(tun.opt("address"), inet4Address, inet6Address);
        split(tun.opt("route_address"), inet4Route, inet6Route);
        split(tun.opt("route_exclude_address"), inet4Exclude, inet6Exclude);
        split(tun.opt("include_package"), includePackage, includePackage);
        split(tun.opt("exclude_package"), excludePackage, excludePackage);
        mtu = tun.optInt("mtu", 9000);
        autoRoute = tun.optBoolean("auto_route");
        dnsMode = new DNSMode(hasDns ? "hijack" : "disabled");
        // The DNS server of each address family is the address after the interface's own.
        for (List<String> family : List.of(inet4Address, inet6Address)) {
            if (family.isEmpty()) continue;
            byte[] bytes = InetAddress.getByName(new RoutePrefix(family.get(0)).address()).getAddress();
            bytes[bytes.length - 1]++;
            dnsServers.add(InetAddress.getByAddress(bytes).getHostAddress());
        }
        JSONObject platform = tun.optJSONObject("platform");
        JSONObject proxy = platform == null ? null : platform.optJSONObject("http_proxy");
        httpProxy = proxy != null && proxy.optBoolean("enabled");
        httpProxyServer = proxy == null ? "" : proxy.optString("server");
        httpProxyPort = proxy == null ? 0 : proxy.optInt("server_port");
        split(proxy == null ? null : proxy.opt("bypass_domain"), bypassDomain, bypassDomain);
    }

    /** A value or list of values, IPv6 ones (with ':') going to the second list. */
    private static void split(Object value, List<String> first, List<String> ipv6) {
        JSONArray values = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
        if (value instanceof String) values.put(value);
        for (int i = 0; i < values.length(); i++) {
            String text = values.optString(i);
            (text.contains(":") ? ipv6 : first).add(text);
        }
    }

    private static RoutePrefixIterator prefixes(List<String> values) {
        Iterator<String> iterator = values.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public RoutePrefix next() {
                return new RoutePrefix(iterator.next());
            }
        };
    }

    private static StringIterator strings(List<String> values) {
        Iterator<String> iterator = values.iterator();
        return new StringIterator() {
            public int len() {
                return values.size();
            }

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public String next() {
                return iterator.next();
            }
        };
    }

    /** The routes, or the whole family when none is given and the family has an address. */
    private static RoutePrefixIterator range(List<String> routes, List<String> addresses, String all) {
        // Exclude addresses are ignored here, so the range is the routes as given; the real core
        // removes the route_exclude_address prefixes from the range it returns.
        return prefixes(routes.isEmpty() && !addresses.isEmpty() ? List.of(all) : routes);
    }

    public int getMTU() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public DNSMode getDNSMode() {
        return dnsMode;
    }

    public StringIterator getDNSServerAddress() {
        return strings(dnsServers);
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes(inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes(inet6Address);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return prefixes(inet4Route);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return prefixes(inet6Route);
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return prefixes(inet4Exclude);
    }

    public RoutePrefixIterator getInet6RouteExcludeAddress() {
        return prefixes(inet6Exclude);
    }

    public RoutePrefixIterator getInet4RouteRange() {
        return range(inet4Route, inet4Address, "0.0.0.0/0");
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return range(inet6Route, inet6Address, "::/0");
    }

    public StringIterator getIncludePackage() {
        return strings(includePackage);
    }

    public StringIterator getExcludePackage() {
        return strings(excludePackage);
    }

    public boolean isHTTPProxyEnabled() {
        return httpProxy;
    }

    public String getHTTPProxyServer() {
        return httpProxyServer;
    }

    public int getHTTPProxyServerPort() {
        return httpProxyPort;
    }

    public StringIterator getHTTPProxyBypassDomain() {
        return strings(bypassDomain);
    }
}
