/*
 * Stateless checks for route recovery, where each returns true only if every listed condition
 * holds. For example, a result can be adopted only on the same network and code when its age is
 * between 0 and 30 seconds.
 */
package com.allalia.mobile.app

object RouteRecoveryPolicy {
    fun safeToPrepare(currentHost: String, candidateHost: String, mode: String, desync: String): Boolean =
        currentHost.isLiteralIpv4() && candidateHost.isLiteralIpv4() &&
            currentHost != candidateHost && mode == "plain" && desync == "off"

    fun canAdopt(sameNetwork: Boolean, sameCode: Boolean, eligible: Boolean,
                 failed: Boolean, ageMs: Long): Boolean =
        sameNetwork && sameCode && eligible && !failed && ageMs in 0..30_000L

    fun shouldReplace(currentStillOwned: Boolean, firstCheckOk: Boolean,
                      finalCheckOk: Boolean): Boolean =
        currentStillOwned && !firstCheckOk && !finalCheckOk

    private fun String.isLiteralIpv4(): Boolean {
        val parts = split('.')
        // Each part's parsed value must print back as the same text, so "01" or "+1" fails.
        return parts.size == 4 && parts.all { part ->
            part.toIntOrNull() in 0..255 && part == part.toIntOrNull().toString()
        }
    }
}
