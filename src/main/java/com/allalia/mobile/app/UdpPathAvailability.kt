/*
 * Debounces UDP path results; record is synchronized, while reads of available see the latest
 * value through volatile.
 */
package com.allalia.mobile.app

class UdpPathAvailability(initialAvailable: Boolean) {
    private var successes = 0
    private var failures = 0

    @Volatile
    var available: Boolean = initialAvailable
        private set

    // Availability flips only after two consecutive results of the same kind.
    @Synchronized
    fun record(success: Boolean): Boolean {
        if (success) {
            failures = 0
            successes++
            if (successes >= 2) available = true
        } else {
            // Each success resets failures, so fail, succeed, fail leaves failures at one and
            // available unchanged.
            successes = 0
            failures++
            if (failures >= 2) available = false
        }
        return available
    }
}
