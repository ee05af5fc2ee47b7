package com.fentevex.wawa.accelerator;

import io.nekohasekai.libbox.TunOptions;

import java.util.function.Function;

import unnamed.MethodReference;

/**
 * Adapts a one-argument callback to YIVPNVpnService.openTun, returning the fd as a boxed Integer.
 */
final class PlatformTunOpener extends MethodReference implements Function {
    PlatformTunOpener(int arity, Object receiver, Class owner, String name, String signature) {
        super(arity, receiver, owner, name, signature);
    }

    @Override
    public final Object apply(Object value) {
        TunOptions tunOptions = (TunOptions) value;
        return ((YIVPNVpnService) this.receiver).openTun(tunOptions);
    }
}
