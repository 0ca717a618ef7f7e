// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the boxed string TunOptions
// gives as DNS server address. The app does not read it, and the stand-in engine builds no
// TunOptions, so it has no members.
package io.nekohasekai.libbox;

public final class StringBox {
}
