/*
 * Pairs a UDP connection with its last-seen time and an atomic response count; close delegates to
 * the connection.
 */
package com.allalia.mobile.app

import java.util.concurrent.atomic.AtomicInteger

internal data class UdpFlow(
    val connection: UdpConnection,
    var lastSeen: Long = System.currentTimeMillis(),
    val responses: AtomicInteger = AtomicInteger(0),
) {
    fun close() {
        connection.close()
    }
}
