package com.allalia.mobile.app

/**
 * Decides whether a change in underlying network should trigger a tunnel
 * restart.
 *
 * Compares on the *stable identity* of a network: the part of its signature
 * before "/metered=". Everything from that marker on is ignored.
 */
object UnderlyingNetworkChangePolicy {

    fun stableIdentity(signature: String): String =
        signature.substringBefore("/metered=")

    fun requiresTunnelRestart(previous: String, current: String): Boolean {
        if (previous == current) return false
        // A blank previous signature never forces a restart, whatever current is.
        if (previous.isBlank()) return false
        // "a/metered=true" versus "a/metered=false" share identity "a", so no restart.
        return stableIdentity(previous) != stableIdentity(current)
    }
}
