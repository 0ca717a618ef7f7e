// Stand-in for the mux side of the app's entry relay server, which cannot be had here: it serves
// AndroidMuxStreamPool's frames (u32 sid, u32 length, payload; sid 0 carries newline JSON control
// messages) and really connects each opened flow to its target.
package com.allalia.mobile.relay

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Reads length-prefixed frames on one thread and hands each data frame to the stream or datagram
 * socket opened for its sid, while one spawned thread per flow copies the target's replies back
 * under that sid; send locks the output so frames from these threads never interleave. The hop
 * mode only goes into the log: every flow connects from this process straight to its target, so no
 * two-hop flow passes through an exit relay as with the app's relays.
 */
internal class StubRelayMux(
    private val relay: StubRelay,
    input: InputStream,
    output: OutputStream,
) {
    private val input = DataInputStream(input)
    private val output = DataOutputStream(output)
    private val streams = ConcurrentHashMap<Int, Socket>()
    private val datagrams = ConcurrentHashMap<Int, Pair<DatagramSocket, InetSocketAddress>>()

    /** Reads frames until the client goes away, then closes every flow it opened. */
    fun run() {
        try {
            while (true) {
                val sid = input.readInt()
                val payload = ByteArray(input.readInt())
                input.readFully(payload)
                if (sid == 0) {
                    payload.toString(Charsets.UTF_8).split('\n').filter { it.isNotBlank() }.forEach { control(JSONObject(it)) }
                    continue
                }
                streams[sid]?.let { target ->
                    runCatching { target.getOutputStream().write(payload) }.onFailure { fail(sid, it) }
                }
                datagrams[sid]?.let { (socket, target) ->
                    runCatching { socket.send(DatagramPacket(payload, payload.size, target)) }
                        .onFailure { sendControl(JSONObject().put("cmd", "udp_error").put("sid", sid).put("error", it.message ?: "send failed")) }
                }
            }
        } catch (_: EOFException) {
            // The client closed the mux connection.
        } finally {
            streams.values.forEach { relay.untrack(it) }
            datagrams.values.forEach { relay.untrack(it.first) }
        }
    }

    private fun control(message: JSONObject) {
        val sid = message.optInt("sid", -1)
        when (message.optString("cmd")) {
            "open" -> relay.spawn { openStream(sid, message.getString("target_host"), message.getInt("target_port"), message.optString("hop_mode")) }
            "open_udp" -> openDatagram(sid, message.getString("target_host"), message.getInt("target_port"))
            "close" -> {
                streams.remove(sid)?.let { relay.untrack(it) }
                datagrams.remove(sid)?.let { relay.untrack(it.first) }
            }
        }
    }

    private fun openStream(sid: Int, host: String, port: Int, hopMode: String) {
        val target = try {
            relay.track(Socket().apply { connect(relay.target(host, port), StubRelay.CONNECT_TIMEOUT_MS) })
        } catch (error: Exception) {
            sendControl(JSONObject().put("cmd", "error").put("sid", sid).put("error", "connect $host:$port failed: ${error.message}"))
            return
        }
        relay.log("mux open sid=$sid target=$host:$port hop=$hopMode")
        streams[sid] = target
        sendControl(JSONObject().put("cmd", "opened").put("sid", sid))
        val buffer = ByteArray(16 * 1024)
        try {
            while (true) {
                val count = target.getInputStream().read(buffer)
                if (count < 0) break
                send(sid, buffer, count)
            }
            // The target finished: the client reads what is queued, then end of stream.
            if (streams.remove(sid) != null) sendControl(JSONObject().put("cmd", "close").put("sid", sid))
        } catch (error: Exception) {
            fail(sid, error)
        } finally {
            relay.untrack(target)
        }
    }

    private fun openDatagram(sid: Int, host: String, port: Int) {
        val socket = relay.track(DatagramSocket())
        datagrams[sid] = socket to relay.target(host, port)
        sendControl(JSONObject().put("cmd", "udp_opened").put("sid", sid))
        relay.spawn {
            val buffer = ByteArray(65535)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                send(sid, buffer, packet.length)
            }
        }
    }

    /** A flow that fails after opening is reported with "error", once. */
    private fun fail(sid: Int, error: Throwable) {
        streams.remove(sid)?.let { target ->
            relay.untrack(target)
            runCatching { sendControl(JSONObject().put("cmd", "error").put("sid", sid).put("error", error.message ?: "stream failed")) }
        }
    }

    private fun sendControl(message: JSONObject) = send(0, (message.toString() + "\n").toByteArray(Charsets.UTF_8))

    private fun send(sid: Int, payload: ByteArray, length: Int = payload.size) {
        synchronized(output) {
            output.writeInt(sid)
            output.writeInt(length)
            output.write(payload, 0, length)
            output.flush()
        }
    }
}
