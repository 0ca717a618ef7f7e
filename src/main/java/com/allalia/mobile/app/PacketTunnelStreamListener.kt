/*
 * Callbacks the packet tunnel reader makes for one TCP stream.
 */
package com.allalia.mobile.app

internal interface PacketTunnelStreamListener {
    fun onOpened()
    fun onData(payload: ByteArray)
    fun onError(message: String)
    fun onClosed()
}
