// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the Wi-Fi state the app could
// report to the engine. The app reports none, so it has no members.
package io.nekohasekai.libbox;

public final class WIFIState {
}
