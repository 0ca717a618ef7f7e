package com.allalia.mobile.app

import kotlin.math.abs

/**
 * Recorded quality of one route on one network: UDP probe samples give the smoothed round trip
 * (latencyMs), its variation (jitterMs) and the share of lost probes (loss, 0..1); failures counts
 * failed connection attempts.
 */
data class RouteQuality(
    val samples: Int = 0,
    val latencyMs: Double = 0.0,
    val jitterMs: Double = 0.0,
    val loss: Double = 0.0,
    val failures: Double = 0.0,
) {
    /**
     * Adds one UDP probe. Loss is the plain mean over the first LOSS_WINDOW samples, then a moving
     * average. Round trip and jitter follow the smoothing TCP uses (RFC 6298: 1/8 and 1/4), seeded
     * by the first answered probe.
     */
    fun udp(ok: Boolean, elapsedMs: Long): RouteQuality {
        val count = samples + 1
        val nextLoss = loss + ((if (ok) 0.0 else 1.0) - loss) / minOf(count, LOSS_WINDOW)
        if (!ok) return copy(samples = count, loss = nextLoss)
        val rtt = elapsedMs.coerceAtLeast(0L).toDouble()
        if (latencyMs <= 0.0) return copy(samples = count, latencyMs = rtt, jitterMs = rtt / 2, loss = nextLoss)
        return copy(
            samples = count,
            latencyMs = latencyMs + (rtt - latencyMs) / 8,
            jitterMs = jitterMs + (abs(rtt - latencyMs) - jitterMs) / 4,
            loss = nextLoss,
        )
    }

    /**
     * Expected cost in milliseconds; lower is better. A route with nothing recorded gets
     * UNKNOWN_COST_MS, so it ranks after measured healthy routes and before ones that failed.
     */
    private val cost: Double
        get() = if (samples == 0 && failures == 0.0) {
            UNKNOWN_COST_MS
        } else {
            latencyMs + 2 * jitterMs + loss * LOSS_COST_MS + failures * FAILURE_COST_MS
        }

    companion object {
        private const val LOSS_WINDOW = 8
        private const val UNKNOWN_COST_MS = 1_000.0
        private const val LOSS_COST_MS = 1_000.0
        private const val FAILURE_COST_MS = 2_000.0

        /**
         * Sorts by recorded quality, cheapest first. The preferred entry wins ties; other ties keep
         * their given order.
         */
        fun <T> order(strategies: List<T>, preferred: T?, qualityOf: (T) -> RouteQuality): List<T> =
            strategies
                .map { it to qualityOf(it).cost }
                .sortedWith(compareBy<Pair<T, Double>> { it.second }.thenBy { if (it.first == preferred) 0 else 1 })
                .map { it.first }
    }
}
