/*
 * Opens relay connections in layers and runs control sessions on top of them. connectSocket makes
 * a protected TCP socket, optionally through the desync SOCKS proxy and then TLS; dial adds the
 * WebSocket upgrade or swaps in the HTTP split transport; handshake then trades the first JSON
 * lines. A control session runs two daemon threads: a reader that passes pongs through a queue,
 * and a heartbeat that sends pings. Both threads share one stop flag with closeControlSession, so
 * whichever ending comes first closes the link. Stream sockets skip dial and are returned as soon
 * as their handshake succeeds.
 */
package com.allalia.mobile.app

import com.allalia.mobile.CamouflageConfig
import com.allalia.mobile.ImportedConnectionProfile
import com.allalia.mobile.RouteSection
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.SocketFactory
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

/**
 * Dials the entry and exit relays. Every connection starts with one newline-terminated JSON
 * request carrying the token (and the session id for data connections); the relay answers with one
 * JSON line, either the expected reply type or {"type":"error","error":...}:
 * - control: control_open -> control_ready with session_id, then ping/pong heartbeats;
 * - mux (entry data): mux_open -> mux_ready with features, then AndroidMuxStreamPool's frames;
 * - stream (exit data, or entry data for a relay stream): stream_open with target_host,
 *   target_port and hop_mode -> stream_ready, then the target's raw bytes.
 * Control and mux connections carry the profile's camouflage (plain, tls, websocket, ws+tls,
 * h2-split). Streams are returned as sockets, so they use TLS for tls and ws+tls and plain TCP
 * otherwise. A local desync SOCKS proxy is used whenever LocalDesyncEngine names one.
 */
internal object AndroidRelayTransport {
    /**
     * Used when a control caller passes no timeout, and for every stream connect and stream
     * handshake.
     */
    private const val DEFAULT_CONNECT_TIMEOUT_MS = 10_000
    /**
     * A ping goes out after each 5 s sleep, and its pong is awaited up to HEARTBEAT_TIMEOUT_MS
     * more, so one round can take about 10 s.
     */
    private const val HEARTBEAT_INTERVAL_MS = 5_000L
    private const val HEARTBEAT_TIMEOUT_MS = 5_000L

    fun openControlSession(
        profile: ImportedConnectionProfile,
        protectSocket: (Socket) -> Unit,
        onControlClosed: (String) -> Unit,
        socketFactory: SocketFactory?,
        connectTimeoutMillis: Int? = null,
    ): AndroidRelayControlSession =
        openControl("entry", profile, profile.entry, profile.clientToken, protectSocket, onControlClosed, socketFactory, connectTimeoutMillis)

    fun openExitControlSession(
        profile: ImportedConnectionProfile,
        protectSocket: (Socket) -> Unit,
        onControlClosed: (String) -> Unit,
        socketFactory: SocketFactory?,
        connectTimeoutMillis: Int? = null,
    ): AndroidRelayControlSession {
        // Checked before any socket is opened, so a profile without an exit token fails with no
        // network traffic.
        val token = profile.exitClientToken ?: throw IllegalStateException("exit_client_token is missing.")
        return openControl("exit", profile, profile.exit, token, protectSocket, onControlClosed, socketFactory, connectTimeoutMillis)
    }

    /**
     * Null-safe and idempotent. A deliberate close never calls onControlClosed.
     */
    fun closeControlSession(session: AndroidRelayControlSession?) {
        // compareAndSet lets only the first caller through; if end() already ended the session,
        // the flag is set and nothing is closed or logged again.
        if (session == null || !session.heartbeatStop.compareAndSet(false, true)) return
        // The interrupt wakes the heartbeat from its sleep or pong wait, and it returns on
        // InterruptedException without calling end.
        session.heartbeatThread.interrupt()
        // Closing the connection unblocks the reader thread; its end() call then finds stop
        // already set and reports nothing.
        runCatching { session.connection.close() }
        // The socket is null for h2-split links, whose connection close above is the only one.
        runCatching { session.socket?.close() }
        MobileDiagnosticLog.info("relay_control_closed ${session.description} session=${session.sessionId}")
    }

    fun closePacketTunnelSession(session: AndroidRelayPacketTunnelSession?) {
        if (session == null) return
        runCatching { session.socket.close() }
    }

    fun openMuxTransport(
        profile: ImportedConnectionProfile,
        entrySessionId: String,
        protectSocket: (Socket) -> Unit,
        socketFactory: SocketFactory?,
        timeoutMs: Int,
    ): StreamConnection {
        // Mux connections dial the entry's data endpoint, not its control endpoint, with full
        // camouflage, and join the control session named by entrySessionId.
        val link = dial(profile.transport.camouflage, profile.entry.dataHost, profile.entry.dataPort, profile.clientToken, protectSocket, socketFactory, timeoutMs)
        val reply = handshake(
            link,
            JSONObject().put("type", "mux_open").put("token", profile.clientToken).put("session_id", entrySessionId),
            "mux_ready",
            timeoutMs,
        )
        val features = reply.optJSONArray("features")
        // The !! is reached only when the range is non-empty, which needs features to be non-null;
        // a missing array gives an empty set, and ["a","b"] gives {"a","b"}.
        return link.connection.copy(features = (0 until (features?.length() ?: 0)).map { features!!.optString(it) }.toSet())
    }

    fun openExitStream(
        profile: ImportedConnectionProfile,
        sessionId: String,
        targetHost: String,
        targetPort: Int,
        protectSocket: (Socket) -> Unit,
        socketFactory: SocketFactory? = null,
    ): Socket {
        val token = profile.exitClientToken ?: throw IllegalStateException("exit_client_token is missing.")
        // Passing null as the hop mode leaves hop_mode out of the request for exit streams.
        return openStream(profile.transport.camouflage, profile.exit, token, sessionId, targetHost, targetPort, null, protectSocket, socketFactory)
    }

    fun openRelayStream(
        profile: ImportedConnectionProfile,
        sessionId: String,
        targetHost: String,
        targetPort: Int,
        mode: String,
        protectSocket: (Socket) -> Unit,
        socketFactory: SocketFactory? = null,
    ): Socket =
        openStream(profile.transport.camouflage, profile.entry, profile.clientToken, sessionId, targetHost, targetPort, mode, protectSocket, socketFactory)

    private fun openControl(
        role: String,
        profile: ImportedConnectionProfile,
        route: RouteSection,
        token: String,
        protectSocket: (Socket) -> Unit,
        onControlClosed: (String) -> Unit,
        socketFactory: SocketFactory?,
        connectTimeoutMillis: Int?,
    ): AndroidRelayControlSession {
        val camouflage = profile.transport.camouflage
        // An explicit 0 reaches connect and soTimeout as 0, which Java treats as no timeout.
        val timeout = connectTimeoutMillis ?: DEFAULT_CONNECT_TIMEOUT_MS
        val link = dial(camouflage, route.controlHost, route.controlPort, token, protectSocket, socketFactory, timeout)
        val reply = handshake(
            link,
            JSONObject().put("type", "control_open").put("token", token).put("role", role).put("profile_id", profile.profileId),
            "control_ready",
            timeout,
        )
        // getString throws a JSONException when control_ready lacks session_id, before any thread
        // is started.
        val sessionId = reply.getString("session_id")
        val description = "$role ${route.controlHost}:${route.controlPort} mode=${camouflage.mode}"
        // Shared by the reader, the heartbeat, end and closeControlSession; whichever sets it
        // first owns the shutdown.
        val stop = AtomicBoolean(false)
        // The reader thread offers each pong's seq here, and awaitPong in the heartbeat takes
        // them.
        val pongs = LinkedBlockingQueue<Long>()
        // Whichever comes first, a deliberate close or a failure, sets stop; only a failure reports.
        val end: (String) -> Unit = { reason ->
            if (stop.compareAndSet(false, true)) {
                runCatching { link.connection.close() }
                MobileDiagnosticLog.warn("relay_control_lost $description session=$sessionId reason=$reason")
                onControlClosed(reason)
            }
        }
        Thread({
            try {
                while (!stop.get()) {
                    // A null line means the relay closed the stream; the loop breaks and falls
                    // through to end.
                    val line = readLine(link.connection.input) ?: break
                    // Lines that are not JSON are skipped instead of ending the session, and types
                    // other than pong and error are ignored.
                    val message = runCatching { JSONObject(line) }.getOrNull() ?: continue
                    // A pong without seq offers 0, which matches no ping because sequence starts
                    // at 1.
                    when (message.optString("type")) {
                        "pong" -> pongs.offer(message.optLong("seq"))
                        "error" -> return@Thread end("relay error: ${message.optString("error")}")
                    }
                }
                // Also reached after a deliberate close stops the loop; end then finds stop
                // already set and stays silent.
                end("control connection closed")
            } catch (error: Exception) {
                // A read that throws because closeControlSession closed the connection lands here
                // and is likewise silent.
                end("control read failed: ${error.message ?: error.javaClass.simpleName}")
            }
        }, "allalia-relay-control-$role").apply { isDaemon = true; start() }
        val heartbeat = Thread({
            // Sequence numbers start at 1, and each ping carries a new one that awaitPong must
            // match exactly.
            var sequence = 0L
            // Counts consecutive missed pongs; any answered ping resets it to 0.
            var timeouts = 0
            try {
                while (!stop.get()) {
                    Thread.sleep(HEARTBEAT_INTERVAL_MS)
                    sequence += 1
                    writeLine(link.connection, JSONObject().put("type", "ping").put("session_id", sessionId).put("seq", sequence))
                    if (awaitPong(pongs, sequence)) {
                        timeouts = 0
                        continue
                    }
                    timeouts += 1
                    MobileDiagnosticLog.warn("relay_control_heartbeat_timeout $description count=$timeouts")
                    // ControlHeartbeatFailurePolicy decides how many consecutive timeouts close
                    // the session; below that count the loop just pings again.
                    if (ControlHeartbeatFailurePolicy.shouldCloseAfterTimeout(timeouts)) {
                        end("heartbeat timed out")
                        return@Thread
                    }
                }
            } catch (_: InterruptedException) {
                // An interrupt comes from closeControlSession, which has already set stop, so this
                // returns without reporting.
                return@Thread
            } catch (error: Exception) {
                // A failed ping write, such as on a closed socket, ends the session with the
                // error's message or class name.
                end("heartbeat failed: ${error.message ?: error.javaClass.simpleName}")
            }
        }, "allalia-relay-heartbeat-$role").apply { isDaemon = true; start() }
        MobileDiagnosticLog.info("relay_control_ready $description session=$sessionId")
        // The heartbeat thread is kept so closeControlSession can interrupt it; the reader is not
        // kept and stops when the connection closes.
        return AndroidRelayControlSession(sessionId, link.socket, link.connection, link.wsMode, description, stop, heartbeat)
    }

    /**
     * A late pong for an earlier ping is skipped, so only the reply to this ping counts.
     */
    private fun awaitPong(pongs: LinkedBlockingQueue<Long>, sequence: Long): Boolean {
        // For example, while waiting on ping 4, a late pong 3 is dropped and pong 4 returns true;
        // no match before this deadline returns false.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(HEARTBEAT_TIMEOUT_MS)
        while (true) {
            val left = deadline - System.nanoTime()
            if (left <= 0) return false
            // poll waits only for the time left, so skipping stale pongs never stretches the total
            // wait past the deadline.
            val received = pongs.poll(left, TimeUnit.NANOSECONDS) ?: return false
            if (received == sequence) return true
        }
    }

    private fun openStream(
        camouflage: CamouflageConfig,
        route: RouteSection,
        token: String,
        sessionId: String,
        targetHost: String,
        targetPort: Int,
        hopMode: String?,
        protectSocket: (Socket) -> Unit,
        socketFactory: SocketFactory?,
    ): Socket {
        // Streams call connectSocket directly, so websocket and h2-split never apply: a stream is
        // plain TCP or TLS, with the fixed default timeout.
        val socket = connectSocket(camouflage, route.dataHost, route.dataPort, protectSocket, socketFactory, DEFAULT_CONNECT_TIMEOUT_MS)
        val request = JSONObject()
            .put("type", "stream_open")
            .put("token", token)
            .put("session_id", sessionId)
            .put("target_host", targetHost)
            .put("target_port", targetPort)
        if (hopMode != null) request.put("hop_mode", hopMode)
        // The socket serves as its own connection; a failed handshake closes it, and on success it
        // comes back with soTimeout reset to 0.
        handshake(RelayLink(socket, socket.asConnection(), false), request, "stream_ready", DEFAULT_CONNECT_TIMEOUT_MS)
        return socket
    }

    /**
     * socket is null for h2-split links; wsMode records whether traffic goes through
     * WebSocketInput and WebSocketOutput.
     */
    private class RelayLink(val socket: Socket?, val connection: StreamConnection, val wsMode: Boolean)

    /**
     * Sends the request line and reads one reply line; the connection is closed if it fails.
     */
    private fun handshake(link: RelayLink, request: JSONObject, expectedType: String, timeoutMs: Int): JSONObject {
        try {
            // The timeout bounds only the reply read; an h2-split link has no socket, so its read
            // is not bounded here.
            link.socket?.soTimeout = timeoutMs
            writeLine(link.connection, request)
            val line = readLine(link.connection.input) ?: throw IllegalStateException("Relay closed the connection during ${request.optString("type")}.")
            // Reset to 0 so later reads, such as the control reader's, block without a timeout.
            link.socket?.soTimeout = 0
            // A reply that is not JSON throws here, which also closes the connection below.
            val reply = JSONObject(line)
            when (reply.optString("type")) {
                expectedType -> return reply
                "error" -> throw IllegalStateException("Relay refused ${request.optString("type")}: ${reply.optString("error", "unknown error")}")
                else -> throw IllegalStateException("Unexpected relay reply to ${request.optString("type")}: ${reply.optString("type")}")
            }
        } catch (error: Exception) {
            // The error is rethrown after the close, so a caller never holds a link whose
            // handshake failed.
            runCatching { link.connection.close() }
            throw error
        }
    }

    private fun writeLine(connection: StreamConnection, message: JSONObject) {
        // JSONObject.toString escapes newlines inside strings, so the appended newline is the only
        // one and marks the message's end.
        val bytes = (message.toString() + "\n").toByteArray(Charsets.UTF_8)
        // The lock keeps a heartbeat ping and any other write on the same connection from
        // interleaving their bytes.
        synchronized(connection.output) {
            connection.output.write(bytes)
            connection.output.flush()
        }
    }

    private fun dial(
        camouflage: CamouflageConfig,
        host: String,
        port: Int,
        token: String,
        protectSocket: (Socket) -> Unit,
        socketFactory: SocketFactory?,
        timeoutMs: Int,
    ): RelayLink {
        // h2-split bypasses connectSocket: HttpSplitStreamTransport gets the token and
        // protectSocket and returns its own connection, with no socket exposed.
        if (camouflage.mode == "h2-split") {
            return RelayLink(null, HttpSplitStreamTransport.open(host, port, camouflage, token, protectSocket, socketFactory), false)
        }
        val socket = connectSocket(camouflage, host, port, protectSocket, socketFactory, timeoutMs)
        // Plain and tls modes stop here, with the socket's own streams as the connection.
        if (camouflage.mode != "websocket" && camouflage.mode != "ws+tls") {
            return RelayLink(socket, socket.asConnection(), false)
        }
        try {
            // The upgrade exchange is bounded by the timeout, then reset so later reads block
            // freely.
            socket.soTimeout = timeoutMs
            upgradeToWebSocket(socket, camouflage, host)
            socket.soTimeout = 0
        } catch (error: Exception) {
            runCatching { socket.close() }
            throw error
        }
        // The frame wrappers let handshake and later traffic see plain bytes; closing the
        // connection closes the whole socket.
        return RelayLink(
            socket,
            StreamConnection(WebSocketInput(socket.getInputStream()), WebSocketOutput(socket.getOutputStream()), { runCatching { socket.close() } }),
            true,
        )
    }

    /**
     * A protected TCP connection, through the desync SOCKS proxy when there is one, wrapped in TLS
     * for tls and ws+tls.
     */
    private fun connectSocket(
        camouflage: CamouflageConfig,
        host: String,
        port: Int,
        protectSocket: (Socket) -> Unit,
        socketFactory: SocketFactory?,
        timeoutMs: Int,
    ): Socket {
        // A plain Socket is used when the factory is null, or when createSocket throws or returns
        // null.
        val raw = runCatching { socketFactory?.createSocket() }.getOrNull() ?: Socket()
        try {
            // Called on the unconnected socket, before any connect.
            protectSocket(raw)
            val proxy = LocalDesyncEngine.socksProxyFor(camouflage)
            if (proxy == null) {
                raw.connect(InetSocketAddress(host, port), timeoutMs)
            } else {
                // With a proxy, TCP goes to the proxy, and the relay's address is sent through
                // socksConnect instead.
                raw.connect(proxy, timeoutMs)
                // Bounds the SOCKS exchange with the connect timeout, then resets it.
                raw.soTimeout = timeoutMs
                socksConnect(raw, host, port)
                raw.soTimeout = 0
            }
            // Nagle is turned off so small lines such as heartbeats go out without delay.
            raw.tcpNoDelay = true
            if (camouflage.mode != "tls" && camouflage.mode != "ws+tls") return raw
            // The host name given here becomes the SNI.
            val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(raw, camouflage.serverName ?: host, port, true) as SSLSocket
            // With an empty ALPN list, the default SSLParameters stay untouched.
            if (camouflage.alpn.isNotEmpty()) {
                tls.sslParameters = tls.sslParameters.apply { applicationProtocols = camouflage.alpn.toTypedArray() }
            }
            // Bounds the TLS handshake, then resets to no timeout for the relay traffic.
            tls.soTimeout = timeoutMs
            tls.startHandshake()
            tls.soTimeout = 0
            return tls
        } catch (error: Exception) {
            // Closing raw also tears down any TLS layer already built on it.
            runCatching { raw.close() }
            throw error
        }
    }

    private fun socksConnect(socket: Socket, host: String, port: Int) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication).
        output.write(byteArrayOf(5, 1, 0))
        output.flush()
        val greeting = ByteArray(2).also { readFully(input, it) }
        // The proxy must answer version 5 and choose method 0; anything else throws, and
        // connectSocket closes the socket.
        check(greeting[0].toInt() == 5 && greeting[1].toInt() == 0) { "Desync proxy refused the SOCKS greeting." }
        val hostBytes = host.toByteArray(Charsets.UTF_8)
        // CONNECT request: version 5, command 1, reserved 0, address type 3 (domain name), the
        // name's length and bytes, then the port big-endian. Port 443 gives bytes 1 and 187.
        output.write(byteArrayOf(5, 1, 0, 3, hostBytes.size.toByte()) + hostBytes + byteArrayOf((port shr 8).toByte(), port.toByte()))
        output.flush()
        val reply = ByteArray(4).also { readFully(input, it) }
        // Byte 1 of the reply is the status, and only 0 means the proxy reached the target.
        check(reply[1].toInt() == 0) { "Desync proxy could not connect to $host:$port (code ${reply[1]})." }
        // The bound address is read and dropped so the next byte is relay data: 4 bytes for IPv4,
        // 16 for IPv6, or a length byte then a name.
        val addressLength = when (reply[3].toInt()) {
            1 -> 4
            4 -> 16
            3 -> input.read()
            else -> throw IllegalStateException("Desync proxy sent address type ${reply[3]}.")
        }
        // The extra 2 bytes are the bound port.
        readFully(input, ByteArray(addressLength + 2))
    }

    private fun upgradeToWebSocket(socket: Socket, camouflage: CamouflageConfig, host: String) {
        // A fresh random 16-byte key, base64-encoded, for the Sec-WebSocket-Key header.
        val key = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })
        // The path defaults to /; the Host header falls back from wsHost to serverName to the
        // dialed host.
        val request = "GET ${camouflage.wsPath ?: "/"} HTTP/1.1\r\n" +
            "Host: ${camouflage.wsHost ?: camouflage.serverName ?: host}\r\n" +
            "Upgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n"
        socket.getOutputStream().apply {
            write(request.toByteArray(Charsets.US_ASCII))
            flush()
        }
        val input = socket.getInputStream()
        val status = readLine(input).orEmpty()
        // Only the status code is checked: "HTTP/1.1 101 Switching Protocols" splits to "101" at
        // index 1 and passes.
        check(status.split(' ').getOrNull(1) == "101") { "WebSocket upgrade refused: $status" }
        // The headers are read up to the blank line, so frame bytes are left in the stream.
        while (readLine(input)?.isNotEmpty() == true) Unit
    }

    /**
     * Closing the connection closes the socket, which ends both streams.
     */
    private fun Socket.asConnection(): StreamConnection =
        StreamConnection(getInputStream(), getOutputStream(), { runCatching { close() } })

    /**
     * The payloads of WebSocket data frames as one byte stream; a close frame ends it and ping and
     * pong frames are skipped.
     */
    private class WebSocketInput(input: InputStream) : InputStream() {
        // DataInputStream supplies readFully, readUnsignedShort and readLong for parsing frame
        // headers.
        private val data = DataInputStream(input)
        // Payload bytes left in the current data frame; 0 means the next read must parse a new
        // header.
        private var remaining = 0L
        private var mask: ByteArray? = null
        // Position within the current payload, so the 4-byte mask stays aligned across partial
        // reads.
        private var maskOffset = 0L
        // Set by a close frame; after that, every read returns -1.
        private var ended = false

        override fun read(): Int {
            val value = ByteArray(1)
            // Masks the signed byte to 0..255, so only end of stream returns -1.
            return if (read(value, 0, 1) < 0) -1 else value[0].toInt() and 0xff
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            // Loops past empty frames and skipped control frames until payload is available or the
            // stream ends.
            while (remaining == 0L) {
                if (ended || !nextFrame()) return -1
            }
            // Reads at most the frame's remainder, so one call never runs into the next frame's
            // header.
            val count = data.read(buffer, offset, minOf(length.toLong(), remaining).toInt())
            if (count < 0) return -1
            mask?.let { key ->
                for (i in 0 until count) {
                    // For example, after 6 bytes of a frame, the next byte uses mask index 6 % 4 =
                    // 2.
                    buffer[offset + i] = (buffer[offset + i].toInt() xor key[((maskOffset + i) % 4).toInt()].toInt()).toByte()
                }
            }
            maskOffset += count
            remaining -= count
            return count
        }

        private fun nextFrame(): Boolean {
            val first = data.read()
            val second = data.read()
            if (first < 0 || second < 0) return false
            // A 7-bit length; 126 means a 16-bit length follows and 127 a 64-bit one.
            val length = when (val short = (second and 0x7f).toLong()) {
                126L -> data.readUnsignedShort().toLong()
                127L -> data.readLong()
                else -> short
            }
            // A mask key is read only when the mask bit is set; otherwise the payload passes
            // through unchanged.
            mask = if ((second and 0x80) != 0) ByteArray(4).also { data.readFully(it) } else null
            maskOffset = 0
            // Opcode 8 is close and 9 and 10 are ping and pong; every other opcode, including
            // text, binary and continuation, joins the byte stream.
            when (first and 0x0f) {
                8 -> {
                    ended = true
                    return false
                }
                // Ping and pong payloads are read and dropped; no pong is sent back.
                9, 10 -> data.readFully(ByteArray(length.toInt()))
                else -> remaining = length
            }
            return true
        }

        override fun close() = data.close()
    }

    /**
     * Each write goes out as one masked binary frame, as a WebSocket client must send.
     */
    private class WebSocketOutput(private val output: OutputStream) : OutputStream() {
        /**
         * Supplies a fresh 4-byte mask for each frame.
         */
        private val random = SecureRandom()

        override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)

        /**
         * Synchronized so two writers cannot interleave the headers and payloads of their frames.
         */
        @Synchronized
        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            // 0x82 is FIN plus the binary opcode, and the next byte is the mask bit 0x80 plus a
            // length code. 10 bytes gives 0x8a; 300 gives 0xfe then 0x01 0x2c; 65536 or more gives
            // 0xff and an 8-byte length.
            val header = when {
                length < 126 -> byteArrayOf(0x82.toByte(), (0x80 or length).toByte())
                length < 65536 -> byteArrayOf(0x82.toByte(), 0xfe.toByte(), (length shr 8).toByte(), length.toByte())
                else -> byteArrayOf(0x82.toByte(), 0xff.toByte(), 0, 0, 0, 0) +
                    byteArrayOf((length shr 24).toByte(), (length shr 16).toByte(), (length shr 8).toByte(), length.toByte())
            }
            val mask = ByteArray(4).also { random.nextBytes(it) }
            val masked = ByteArray(length) { i -> (buffer[offset + i].toInt() xor mask[i % 4].toInt()).toByte() }
            // Header, mask and masked payload go out in one write, so the frame leaves as a unit.
            output.write(header + mask + masked)
            output.flush()
        }

        override fun flush() = output.flush()

        override fun close() = output.close()
    }
}
