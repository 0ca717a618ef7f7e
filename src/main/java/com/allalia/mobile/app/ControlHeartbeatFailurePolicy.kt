/*
 * Decides from a count of consecutive heartbeat timeouts whether the connection should close.
 */
package com.allalia.mobile.app

internal object ControlHeartbeatFailurePolicy {
    private const val CONSECUTIVE_TIMEOUTS_BEFORE_CLOSE = 3

    /**
     * Closes at three or more timeouts, so a count of 2 returns false and 3 returns true.
     */
    fun shouldCloseAfterTimeout(consecutiveTimeouts: Int): Boolean =
        consecutiveTimeouts >= CONSECUTIVE_TIMEOUTS_BEFORE_CLOSE
}
