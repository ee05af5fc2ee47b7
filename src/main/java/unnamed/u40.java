package unnamed;

/** Text helpers. */
public final class u40 {
    public static boolean L(CharSequence text) {
        return text.toString().isBlank();
    }

    /** An address without its IPv6 scope, e.g. "fe80::1%wlan0" gives "fe80::1". */
    public static String Q(String address) {
        int scope = address.indexOf('%');
        return scope < 0 ? address : address.substring(0, scope);
    }

    public static CharSequence S(String text) {
        return text.trim();
    }
}
