// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the calls the engine makes
// into the Android app (TUN, socket protection, interfaces, connection owners). The stand-in
// engine makes none of them; in particular it never calls openTun, because under Robolectric
// VpnService.Builder.addAddress throws, so no TUN can be opened.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    LocalDNSTransport localDNSTransport();

    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    ConnectionOwner findConnectionOwner(
        int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort)
        throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    StringIterator systemCertificates();

    boolean underNetworkExtension();

    void clearDNSCache();

    void sendNotification(Notification notification) throws Exception;

    boolean useProcFS();
}
