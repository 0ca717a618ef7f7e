// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): an iterator over the address
// prefixes in TunOptions. The stand-in engine builds no TunOptions.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
