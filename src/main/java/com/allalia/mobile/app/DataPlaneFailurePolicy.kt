/*
 * Sorts data-plane failure reason strings by case-insensitive substring matching.
 * shouldRapidFailover and shouldDeduplicateBurst give yes/no answers, and stream-reset reasons
 * count only in h2-split transport mode. endpointScopedFailureKey pulls out the endpoint named
 * after a mux or relay failure phrase.
 */
package com.allalia.mobile.app

object DataPlaneFailurePolicy {
    /**
     * A null mode is treated as empty, so it never matches h2-split and yields false.
     */
    fun shouldRapidFailover(transportMode: String?, reason: String): Boolean {
        val mode = transportMode.orEmpty()
        val normalizedReason = reason.lowercase()
        if (mode != "h2-split") {
            return false
        }
        return normalizedReason.contains("stream was reset: protocol_error") ||
            normalizedReason.contains("stream was reset: refused_stream")
    }

    fun endpointScopedFailureKey(reason: String): String? {
        val normalizedReason = reason.lowercase()
        val prefix = when {
            "mux stream open timed out for " in normalizedReason -> "mux stream open timed out for "
            "mux udp flow open timed out for " in normalizedReason -> "mux udp flow open timed out for "
            "relay and direct fallback unavailable for " in normalizedReason -> "relay and direct fallback unavailable for "
            else -> return null
        }
        return normalizedReason.substringAfter(prefix).substringBefore(' ').trim().ifEmpty { null }
    }

    fun shouldDeduplicateBurst(transportMode: String?, reason: String): Boolean {
        val mode = transportMode.orEmpty()
        val normalizedReason = reason.lowercase()
        // Mux failures deduplicate in every mode, null included.
        if (
            "mux stream open timed out for " in normalizedReason ||
            "mux udp flow open timed out for " in normalizedReason ||
            "mux transport closed" in normalizedReason ||
            "mux read failed" in normalizedReason ||
            "mux connect failed" in normalizedReason ||
            "mux udp connect failed" in normalizedReason
        ) {
            return true
        }
        if (mode != "h2-split") {
            return false
        }
        return "stream was reset: protocol_error" in normalizedReason ||
            "stream was reset: refused_stream" in normalizedReason ||
            "stream was reset: cancel" in normalizedReason
    }
}
