/* Stand-in of the libbox proxy core (io.nekohasekai.libbox), written for this project from its callers. */
package io.nekohasekai.libbox;

/** How the tun's DNS is set up: "disabled" when the config has no dns section. */
public final class DNSMode {
    private final String value;

    public DNSMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
