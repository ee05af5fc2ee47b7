/* Stand-in of the libbox proxy core (io.nekohasekai.libbox), written for this project from its callers. */
package io.nekohasekai.libbox;

/** An address prefix written "address/length"; without a length it is a single host. */
public final class RoutePrefix {
    private final String address;
    private final int prefix;

    public RoutePrefix(String text) {
        int slash = text.indexOf('/');
        address = slash < 0 ? text : text.substring(0, slash);
        prefix = slash >= 0 ? Integer.parseInt(text.substring(slash + 1)) : address.contains(":") ? 128 : 32;
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
