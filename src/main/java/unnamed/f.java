package unnamed;

import com.fentevex.wawa.accelerator.YIVPNVpnService;

/** Protects a socket descriptor through the VPN service it holds. */
public final class f implements ij {
    private final YIVPNVpnService service;

    public f(int arity, YIVPNVpnService service) {
        this.service = service;
    }

    @Override
    public Object c(Object fd) {
        return YIVPNVpnService.a(service, ((Number) fd).intValue());
    }
}
