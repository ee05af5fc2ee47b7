package unnamed;

import com.fentevex.wawa.accelerator.YIVPNVpnService;

import java.util.function.Supplier;

/** Creates the platform interface of the VPN service it holds. */
public final class v10 implements Supplier {
    private final YIVPNVpnService service;

    public v10(int arity, YIVPNVpnService service) {
        this.service = service;
    }

    @Override
    public Object get() {
        return YIVPNVpnService.b(service);
    }
}
