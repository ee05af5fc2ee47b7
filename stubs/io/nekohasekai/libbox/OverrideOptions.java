/* Stand-in of the libbox proxy core (io.nekohasekai.libbox), written for this project from its callers. */
package io.nekohasekai.libbox;

/** Settings that override the config's; this stand-in runs no auto-redirect either way. */
public final class OverrideOptions {
    private boolean autoRedirect;

    public void setAutoRedirect(boolean autoRedirect) {
        this.autoRedirect = autoRedirect;
    }
}
