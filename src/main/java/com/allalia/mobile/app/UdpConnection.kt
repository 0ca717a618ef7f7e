/*
 * Abstracts a UDP channel with start, send and close operations.
 */
package com.allalia.mobile.app

interface UdpConnection {
    fun start()
    fun send(payload: ByteArray)
    fun close()
}
