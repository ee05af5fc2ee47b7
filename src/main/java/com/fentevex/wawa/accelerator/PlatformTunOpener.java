package com.fentevex.wawa.accelerator;

import io.nekohasekai.libbox.TunOptions;

import unnamed.ij;
import unnamed.wj;

/**
 * Adapts a one-argument callback to YIVPNVpnService.openTun, returning the fd as a boxed Integer.
 */
final class PlatformTunOpener extends wj implements ij {
    PlatformTunOpener(int arity, Object receiver, Class owner, String name, String signature) {
        super(arity, receiver, owner, name, signature);
    }

    @Override
    public final Object c(Object value) {
        TunOptions tunOptions = (TunOptions) value;
        return ((YIVPNVpnService) this.e).openTun(tunOptions);
    }
}
