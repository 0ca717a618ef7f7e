// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): a DNS transport the app could
// offer the engine. The app offers none, so it has no members.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
}
