// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): a notification the engine asks
// the app to show. The stand-in engine sends none and the app ignores them, so it has no members.
package io.nekohasekai.libbox;

public final class Notification {
}
