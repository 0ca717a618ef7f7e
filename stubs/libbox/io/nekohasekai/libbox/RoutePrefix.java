// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): one address prefix in
// TunOptions. The stand-in engine builds no TunOptions.
package io.nekohasekai.libbox;

public interface RoutePrefix {
    String address();

    int prefix();
}
