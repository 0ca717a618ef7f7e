package com.allalia.mobile.app

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * One protected UDP socket to a relay, shared by many flows. Each datagram to the relay is a
 * newline-terminated JSON header (token, session_id, flow_id, target_host, target_port and
 * hop_mode when given) followed by the payload; each reply is a header with flow_id, a newline and
 * the target's payload, which goes to the flow registered under that id.
 */
class NativeUdpAssociation(
    private val relayHost: String,
    private val relayPort: Int,
    private val token: String,
    private val sessionId: String,
    private val protectDatagramSocket: (DatagramSocket) -> Unit,
    private val underlyingNetwork: UnderlyingNetworkSelection? = null,
) {
    private val flows = ConcurrentHashMap<String, (ByteArray) -> Unit>()
    @Volatile private var socket: DatagramSocket? = null
    private var reader: Thread? = null

    fun start() {
        val newSocket = DatagramSocket()
        // As in DirectUdpConnection, protection and network binding come before connect.
        protectDatagramSocket(newSocket)
        AndroidNetworkBinder.bindDatagramSocket(underlyingNetwork, newSocket)
        newSocket.connect(InetSocketAddress(relayHost, relayPort))
        socket = newSocket
        reader = Thread({ readLoop(newSocket) }, "allalia-native-udp").apply {
            isDaemon = true
            start()
        }
        MobileDiagnosticLog.info("native_udp_association_started relay=$relayHost:$relayPort")
    }

    fun register(flowId: String, onResponse: (ByteArray) -> Unit) {
        flows[flowId] = onResponse
    }

    fun send(flowId: String, targetHost: String, targetPort: Int, hopMode: String?, payload: ByteArray) {
        val header = JSONObject()
            .put("token", token)
            .put("session_id", sessionId)
            .put("flow_id", flowId)
            .put("target_host", targetHost)
            .put("target_port", targetPort)
        if (hopMode != null) header.put("hop_mode", hopMode)
        val datagram = (header.toString() + "\n").toByteArray(Charsets.UTF_8) + payload
        // A send before start() does nothing.
        socket?.send(DatagramPacket(datagram, datagram.size))
    }

    fun unregister(flowId: String) {
        flows.remove(flowId)
    }

    fun close() {
        flows.clear()
        runCatching { socket?.close() }
        reader?.interrupt()
    }

    private fun readLoop(activeSocket: DatagramSocket) {
        val buffer = ByteArray(65535)
        while (!activeSocket.isClosed) {
            try {
                val packet = DatagramPacket(buffer, buffer.size)
                activeSocket.receive(packet)
                val end = packet.offset + packet.length
                val newline = (packet.offset until end).firstOrNull { buffer[it] == '\n'.code.toByte() } ?: continue
                val header = JSONObject(String(buffer, packet.offset, newline - packet.offset, Charsets.UTF_8))
                // Replies for unregistered flows are dropped.
                flows[header.optString("flow_id")]?.invoke(buffer.copyOfRange(newline + 1, end))
            } catch (_: org.json.JSONException) {
                continue
            } catch (_: Exception) {
                break
            }
        }
    }
}
