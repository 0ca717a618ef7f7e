/*
 * Groups one control session's id, nullable socket, stream connection, mode flag and description
 * with a heartbeat stop flag and thread.
 */
package com.allalia.mobile.app

import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

internal data class AndroidRelayControlSession(
    val sessionId: String,
    val socket: Socket?,
    val connection: StreamConnection,
    val wsMode: Boolean,
    val description: String,
    val heartbeatStop: AtomicBoolean,
    val heartbeatThread: Thread,
)
