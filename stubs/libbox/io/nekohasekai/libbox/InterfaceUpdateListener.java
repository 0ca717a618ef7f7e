// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the listener through which the
// app reports the default network interface. The stand-in engine never starts the monitor, so
// nothing here implements it.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
