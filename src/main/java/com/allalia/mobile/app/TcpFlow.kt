/*
 * Tracks one TCP flow by key and stream id, with mutable sequence counters, an opened flag and an
 * optional attached connection.
 */
package com.allalia.mobile.app

internal data class TcpFlow(
    val key: FlowKey,
    val streamId: String,
    var clientNextSeq: Long,
    var serverSeq: Long,
    var opened: Boolean = false,
    var connection: TcpConnection? = null
) {
    /**
     * Does nothing while no connection is attached.
     */
    fun close() {
        connection?.closeStream()
    }
}
