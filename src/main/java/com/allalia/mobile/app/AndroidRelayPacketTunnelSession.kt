/*
 * Pairs a packet tunnel's non-null socket with a mode flag and a text description.
 */
package com.allalia.mobile.app

import java.net.Socket

internal data class AndroidRelayPacketTunnelSession(
    val socket: Socket,
    val wsMode: Boolean,
    val description: String,
)
