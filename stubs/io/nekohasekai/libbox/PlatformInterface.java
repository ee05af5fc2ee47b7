/* Stand-in of the libbox proxy core (io.nekohasekai.libbox), written for this project from its callers. */
package io.nekohasekai.libbox;

/** What the core asks of the platform it runs on. */
public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd);

    LocalDNSTransport localDNSTransport();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    NetworkInterfaceIterator getInterfaces();

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    void clearDNSCache();

    void sendNotification(Notification notification);

    void cancelNotification(String identifier, int typeID);

    void startNeighborMonitor(NeighborUpdateListener listener);

    void closeNeighborMonitor(NeighborUpdateListener listener);

    void registerMyInterface(String name);

    boolean useProcFS();

    int openTun(TunOptions options);

    WIFIState readWIFIState();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);

    boolean usePlatformAutoDetectInterfaceControl();

    boolean usePlatformShell();

    void checkPlatformShell();

    BridgeSession createBridge(BridgeOptions options);

    boolean usePlatformBridge();

    PlatformUser lookupUser(String name);

    ShellSession openShellSession(PlatformUser user, String password, StringIterator commands, String termType, int width, int height);

    String readSystemSSHHostKey();

    String lookupSFTPServer();

    String tailscaleHostname();
}
