// Stand-in for the app's entry and exit relay servers, which cannot be had here. A small working
// replacement for tests and local runs: it serves the relay end of AndroidRelayTransport,
// AndroidMuxStreamPool and NativeUdpAssociation in plain camouflage only, checks the tokens it is
// started with, and really forwards to the targets (a "two-hop" request is forwarded from the
// entry directly, since both relays are this one process).
package com.allalia.mobile.relay

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry relay on [entryPort] and, when [exitClientToken] is given, exit relay on [exitPort]
 * (0 picks a free port). Each relay serves control, mux and stream connections on its TCP port and
 * native UDP on the same UDP port, so a code can give one port as control, data and native UDP port.
 */
class StubRelay(
    private val clientToken: String,
    private val exitClientToken: String? = null,
    entryPort: Int = 0,
    exitPort: Int = 0,
    private val host: String = "127.0.0.1",
) {
    /** When false, pings are read but not answered, as when heartbeats are lost on the way. */
    @Volatile var answerHeartbeats = true

    /**
     * Targets forwarded elsewhere, "host:port" to "host:port": points the fixed resolver the app
     * names (its native UDP probe asks 1.1.1.1:53) at a server on this machine.
     */
    @Volatile var redirects: Map<String, String> = emptyMap()

    internal fun target(host: String, port: Int): InetSocketAddress =
        redirects["$host:$port"]?.let { InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }
            ?: InetSocketAddress(host, port)

    private val open = ConcurrentHashMap.newKeySet<Closeable>()
    private val executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "stub-relay").apply { isDaemon = true } }
    private val entry = Relay("entry", clientToken, entryPort)
    private val exit = exitClientToken?.let { Relay("exit", it, exitPort) }

    val entryPort: Int get() = entry.port
    val exitPort: Int get() = exit?.port ?: 0

    fun start(): StubRelay {
        entry.start()
        exit?.start()
        return this
    }

    fun stop() {
        entry.stop()
        exit?.stop()
        open.forEach { runCatching { it.close() } }
        open.clear()
        executor.shutdownNow()
    }

    internal fun <T : Closeable> track(closeable: T): T = closeable.also { open += it }

    internal fun untrack(closeable: Closeable) {
        open -= closeable
        runCatching { closeable.close() }
    }

    internal fun spawn(task: () -> Unit) {
        executor.execute {
            try {
                task()
            } catch (_: Exception) {
                // A failed connection ends only itself.
            }
        }
    }

    internal fun log(message: String) = println("stub-relay $message")

    private inner class Relay(private val name: String, private val token: String, requestedPort: Int) {
        private val server = ServerSocket()
        private val udp: DatagramSocket
        private val sessions = ConcurrentHashMap.newKeySet<String>()
        private val udpFlows = ConcurrentHashMap<String, DatagramSocket>()
        val port: Int

        init {
            server.reuseAddress = true
            server.bind(InetSocketAddress(host, requestedPort))
            port = server.localPort
            udp = DatagramSocket(InetSocketAddress(host, port))
        }

        fun start() {
            spawn { acceptLoop() }
            spawn { udpLoop() }
            log("$name listening on $host:$port (tcp and udp)")
        }

        fun stop() {
            runCatching { server.close() }
            runCatching { udp.close() }
            udpFlows.values.forEach { runCatching { it.close() } }
        }

        private fun acceptLoop() {
            while (!server.isClosed) {
                val socket = track(server.accept())
                spawn {
                    try {
                        serve(socket)
                    } finally {
                        untrack(socket)
                    }
                }
            }
        }

        private fun serve(socket: Socket) {
            socket.tcpNoDelay = true
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            val request = JSONObject(readLine(input) ?: return)
            val type = request.optString("type")
            val refusal = when {
                request.optString("token") != token -> "invalid token"
                type != "control_open" && request.optString("session_id") !in sessions -> "unknown session"
                else -> null
            }
            if (refusal != null) {
                log("$name refused $type: $refusal")
                writeLine(output, JSONObject().put("type", "error").put("error", refusal))
                return
            }
            when (type) {
                "control_open" -> control(input, output)
                "mux_open" -> {
                    writeLine(output, JSONObject().put("type", "mux_ready").put("features", JSONArray().put("udp_datagram_v1")))
                    StubRelayMux(this@StubRelay, input, output).run()
                }
                "stream_open" -> stream(request, input, output)
                else -> writeLine(output, JSONObject().put("type", "error").put("error", "unknown request $type"))
            }
        }

        private fun control(input: InputStream, output: OutputStream) {
            val sessionId = UUID.randomUUID().toString()
            sessions += sessionId
            log("$name control session $sessionId opened")
            try {
                writeLine(output, JSONObject().put("type", "control_ready").put("session_id", sessionId))
                while (true) {
                    val message = JSONObject(readLine(input) ?: break)
                    if (message.optString("type") == "ping" && answerHeartbeats) {
                        writeLine(output, JSONObject().put("type", "pong").put("seq", message.optLong("seq")))
                    }
                }
            } finally {
                // The session ends with its control connection; data connections need a live one.
                sessions -= sessionId
                log("$name control session $sessionId closed")
            }
        }

        private fun stream(request: JSONObject, input: InputStream, output: OutputStream) {
            val targetHost = request.getString("target_host")
            val targetPort = request.getInt("target_port")
            val target = try {
                track(Socket().apply { connect(target(targetHost, targetPort), CONNECT_TIMEOUT_MS) })
            } catch (error: Exception) {
                writeLine(output, JSONObject().put("type", "error").put("error", "connect $targetHost:$targetPort failed: ${error.message}"))
                return
            }
            log("$name stream to $targetHost:$targetPort hop=${request.optString("hop_mode", "-")}")
            writeLine(output, JSONObject().put("type", "stream_ready"))
            // The client's end of stream is passed on as a half-close; the target's ends the pair.
            spawn {
                runCatching { input.copyTo(target.getOutputStream()) }
                runCatching { target.shutdownOutput() }
            }
            try {
                target.getInputStream().copyTo(output)
                output.flush()
            } finally {
                untrack(target)
            }
        }

        /**
         * Native UDP: a JSON header line, then the payload. One socket per client address and flow
         * sends to the targets and returns their replies under the flow id.
         */
        private fun udpLoop() {
            val buffer = ByteArray(65535)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    udp.receive(packet)
                } catch (_: Exception) {
                    break
                }
                val newline = (0 until packet.length).firstOrNull { buffer[it] == '\n'.code.toByte() } ?: continue
                val header = runCatching { JSONObject(String(buffer, 0, newline, Charsets.UTF_8)) }.getOrNull() ?: continue
                if (header.optString("token") != token || header.optString("session_id") !in sessions) {
                    log("$name dropped native UDP datagram: ${if (header.optString("token") != token) "invalid token" else "unknown session"}")
                    continue
                }
                val flowId = header.optString("flow_id")
                val client = packet.socketAddress
                val flow = udpFlows.getOrPut("$client|$flowId") { openUdpFlow(flowId, client) }
                val payload = buffer.copyOfRange(newline + 1, packet.length)
                runCatching {
                    flow.send(DatagramPacket(payload, payload.size, target(header.getString("target_host"), header.getInt("target_port"))))
                }.onFailure { log("$name native UDP send failed: ${it.message}") }
            }
        }

        private fun openUdpFlow(flowId: String, client: SocketAddress): DatagramSocket {
            val socket = track(DatagramSocket())
            val replyHeader = (JSONObject().put("flow_id", flowId).toString() + "\n").toByteArray(Charsets.UTF_8)
            spawn {
                val buffer = ByteArray(65535)
                while (!socket.isClosed) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    val reply = replyHeader + buffer.copyOfRange(0, packet.length)
                    udp.send(DatagramPacket(reply, reply.size, client))
                }
            }
            return socket
        }
    }

    internal companion object {
        const val CONNECT_TIMEOUT_MS = 10_000

        fun readLine(input: InputStream): String? {
            val line = java.io.ByteArrayOutputStream()
            while (true) {
                val next = input.read()
                if (next < 0) return if (line.size() == 0) null else line.toString(Charsets.UTF_8.name())
                if (next == '\n'.code) return line.toString(Charsets.UTF_8.name())
                if (next != '\r'.code) line.write(next)
            }
        }

        fun writeLine(output: OutputStream, message: JSONObject) {
            synchronized(output) {
                output.write((message.toString() + "\n").toByteArray(Charsets.UTF_8))
                output.flush()
            }
        }
    }
}

/**
 * Usage: StubRelay ENTRY_PORT EXIT_PORT CLIENT_TOKEN [EXIT_CLIENT_TOKEN]. Serves on 127.0.0.1
 * until killed; without an exit token there is no exit relay.
 */
fun main(args: Array<String>) {
    require(args.size in 3..4) { "usage: StubRelay ENTRY_PORT EXIT_PORT CLIENT_TOKEN [EXIT_CLIENT_TOKEN]" }
    StubRelay(
        clientToken = args[2],
        exitClientToken = args.getOrNull(3),
        entryPort = args[0].toInt(),
        exitPort = args[1].toInt(),
    ).apply {
        // -Dstub.redirects=1.1.1.1:53=127.0.0.1:5353,... (see redirects)
        redirects = System.getProperty("stub.redirects").orEmpty().split(',').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
    }.start()
    Thread.sleep(Long.MAX_VALUE)
}
