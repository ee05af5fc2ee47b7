/* Stand-in of the libbox proxy core (io.nekohasekai.libbox), written for this project from its callers. */
package io.nekohasekai.libbox;

/** The platform's own resolver, used for a dns server of type "local". */
public interface LocalDNSTransport {
    boolean raw();

    void exchange(ExchangeContext context, byte[] message);

    void lookup(ExchangeContext context, String network, String domain);
}
