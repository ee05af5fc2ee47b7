package unnamed;

/** Address text helpers. */
public final class Addresses {
    /** An address without its IPv6 scope, e.g. "fe80::1%wlan0" gives "fe80::1". */
    public static String withoutScope(String address) {
        int scope = address.indexOf('%');
        return scope < 0 ? address : address.substring(0, scope);
    }
}
