// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the TUN settings handed to
// PlatformInterface.openTun. The stand-in engine never calls openTun (no TUN can be opened under
// Robolectric), so nothing here implements it.
package io.nekohasekai.libbox;

public interface TunOptions {
    int getMTU();

    RoutePrefixIterator getInet4Address();

    RoutePrefixIterator getInet6Address();

    RoutePrefixIterator getInet4RouteAddress();

    RoutePrefixIterator getInet6RouteAddress();

    RoutePrefixIterator getInet4RouteRange();

    RoutePrefixIterator getInet6RouteRange();

    StringBox getDNSServerAddress();

    StringIterator getExcludePackage();
}
