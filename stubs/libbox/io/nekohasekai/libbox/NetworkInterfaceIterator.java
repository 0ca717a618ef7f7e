// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): an iterator over network
// interfaces, read once through hasNext/next. The app implements it (ListNetworkInterfaceIterator);
// the stand-in engine never asks for the interfaces.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
