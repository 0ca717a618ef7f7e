/*
 * Defines the contract for a TCP connection that can be started, sent bytes and closed.
 */
package com.allalia.mobile.app

abstract class TcpConnection {
    abstract fun start()
    abstract fun sendData(payload: ByteArray)
    abstract fun closeStream()
}
