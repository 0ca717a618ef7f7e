/*
 * Keeps per-route quality samples in a private SharedPreferences file, keyed by profile, network
 * and route joined with "|". read returns a default RouteQuality once an entry is more than six
 * hours old. record reads the entry, folds in one UDP timing or one failure, and writes every
 * field back with a new timestamp.
 */
package com.allalia.mobile.app

import android.content.Context
import android.content.SharedPreferences

object RouteQualityStore {
    private const val TTL_MS = 6 * 60 * 60 * 1000L
    private fun key(profile: String, network: String, route: String) = "$profile|$network|$route"

    fun read(context: Context, profile: String, network: String, route: String): RouteQuality {
        val prefs = context.getSharedPreferences("route_quality_v1", Context.MODE_PRIVATE)
        val entryKey = key(profile, network, route)
        val age = System.currentTimeMillis() - prefs.getLong("$entryKey/time", 0L)
        // A missing entry has time 0, which gives a huge age. A clock moved backwards gives a
        // negative age, which is also rejected.
        if (age !in 0..TTL_MS) return RouteQuality()
        return RouteQuality(prefs.getInt("$entryKey/n", 0), prefs.getFloat("$entryKey/rtt", 0f).toDouble(), prefs.getFloat("$entryKey/jitter", 0f).toDouble(), prefs.getFloat("$entryKey/loss", 0f).toDouble(), prefs.getFloat("$entryKey/failures", 0f).toDouble())
    }

    /**
     * Locks the object so that two record calls cannot both read the same entry and lose an
     * update.
     */
    @Synchronized
    fun record(context: Context, profile: String, network: String, route: String, udp: Boolean? = null, elapsedMs: Long = 0, failed: Boolean = false) {
        val previous = read(context, profile, network, route)
        val next = udp?.let { previous.udp(it, elapsedMs) } ?: previous.copy(failures = previous.failures + if (failed) 1 else 0)
        val entryKey = key(profile, network, route)
        context.getSharedPreferences("route_quality_v1", Context.MODE_PRIVATE).edit().putLong("$entryKey/time", System.currentTimeMillis()).putInt("$entryKey/n", next.samples).putFloat("$entryKey/rtt", next.latencyMs.toFloat()).putFloat("$entryKey/jitter", next.jitterMs.toFloat()).putFloat("$entryKey/loss", next.loss.toFloat()).putFloat("$entryKey/failures", next.failures.toFloat()).apply()
    }
}
