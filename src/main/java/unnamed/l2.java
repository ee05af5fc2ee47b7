package unnamed;

import com.fentevex.wawa.accelerator.YIVPNVpnService;

/** Reloads the VPN service's core with a config. */
public final class l2 implements Runnable {
    private final YIVPNVpnService service;
    private final String config;

    public l2(int arity, YIVPNVpnService service, String config) {
        this.service = service;
        this.config = config;
    }

    @Override
    public void run() {
        YIVPNVpnService.d(service, config);
    }
}
