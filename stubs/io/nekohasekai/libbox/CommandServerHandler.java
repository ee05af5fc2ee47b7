/* Stand-in of the libbox proxy core (io.nekohasekai.libbox), written for this project from its callers. */
package io.nekohasekai.libbox;

/** What the core asks of the app that runs it. */
public interface CommandServerHandler {
    void writeDebugMessage(String message);

    void serviceReload();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled);

    void serviceStop();

    void triggerNativeCrash();

    int connectSSHAgent();
}
