/*
 * Relays UDP datagrams to one target through a socket that is protected and bound to the chosen
 * network before it connects. start must run before send, which does nothing while the socket is
 * null. A daemon thread passes each reply to onResponse until the socket closes or a receive
 * fails.
 */
package com.allalia.mobile.app

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

class DirectUdpConnection(
    private val targetHost: String,
    private val targetPort: Int,
    private val protectSocket: (DatagramSocket) -> Unit,
    private val onResponse: (ByteArray) -> Unit,
    private val underlyingNetwork: UnderlyingNetworkSelection? = null
) : UdpConnection {
    private var socket: DatagramSocket? = null
    private var reader: Thread? = null

    override fun start() {
        val newSocket = DatagramSocket()
        protectSocket(newSocket)
        AndroidNetworkBinder.bindDatagramSocket(underlyingNetwork, newSocket)
        newSocket.connect(InetSocketAddress(targetHost, targetPort))
        socket = newSocket
        reader = Thread {
            val buffer = ByteArray(65535)
            while (!newSocket.isClosed) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    newSocket.receive(packet)
                    // The buffer is reused for every receive, so each reply is copied out before
                    // the callback.
                    onResponse(packet.data.copyOfRange(packet.offset, packet.offset + packet.length))
                } catch (_: Exception) {
                    break
                }
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    override fun send(payload: ByteArray) {
        socket?.send(DatagramPacket(payload, payload.size))
    }

    override fun close() {
        // Closing the socket makes the blocked receive throw, which ends the reader loop.
        runCatching { socket?.close() }
        reader?.interrupt()
    }
}
