package com.allalia.mobile.app

import android.content.Context
import android.content.SharedPreferences

object RouteQualityStore {
    /**
     * Entries expire after 6 * 60 * 60 * 1000 = 21,600,000 ms, six hours after the last record.
     */
    private const val TTL_MS = 6 * 60 * 60 * 1000L
    private fun key(profile: String, network: String, route: String) = "$profile|$network|$route"

    fun read(context: Context, profile: String, network: String, route: String): RouteQuality {
        val p = context.getSharedPreferences("route_quality_v1", Context.MODE_PRIVATE)
        val k = key(profile, network, route)
        val age = System.currentTimeMillis() - p.getLong("$k/time", 0L)
        // A missing timestamp reads as 0, which gives a huge age and an empty RouteQuality. A
        // clock set backwards gives a negative age with the same result.
        if (age !in 0..TTL_MS) return RouteQuality()
        return RouteQuality(p.getInt("$k/n", 0), p.getFloat("$k/rtt", 0f).toDouble(), p.getFloat("$k/jitter", 0f).toDouble(), p.getFloat("$k/loss", 0f).toDouble(), p.getFloat("$k/failures", 0f).toDouble())
    }

    /**
     * Synchronized so two concurrent records cannot read the same previous value and lose one
     * update.
     */
    @Synchronized
    fun record(context: Context, profile: String, network: String, route: String, udp: Boolean? = null, elapsedMs: Long = 0, failed: Boolean = false) {
        val previous = read(context, profile, network, route)
        // Without a UDP sample, only the failure count changes, by one when failed is set. The
        // timestamp is still rewritten, which restarts the TTL.
        val next = udp?.let { previous.udp(it, elapsedMs) } ?: previous.copy(failures = previous.failures + if (failed) 1 else 0)
        val k = key(profile, network, route)
        context.getSharedPreferences("route_quality_v1", Context.MODE_PRIVATE).edit().putLong("$k/time", System.currentTimeMillis()).putInt("$k/n", next.samples).putFloat("$k/rtt", next.latencyMs.toFloat()).putFloat("$k/jitter", next.jitterMs.toFloat()).putFloat("$k/loss", next.loss.toFloat()).putFloat("$k/failures", next.failures.toFloat()).apply()
    }
}
