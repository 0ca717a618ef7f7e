/*
 * Runs a local SOCKS5 proxy that accepts TCP CONNECT and UDP ASSOCIATE requests and forwards each
 * target over a route picked per host: a protected direct socket, a multiplexed stream pool on the
 * entry session, or a stream on the exit session. start binds an ephemeral listener and hands each
 * accepted client to a cached thread pool. There, handleClient runs the greeting, parses the
 * request, opens the upstream and pumps bytes both ways until either side ends. A UDP association
 * relays datagrams through flows keyed by client endpoint and target, each backed by a direct
 * socket, a dedicated datagram mux pool or a shared native UDP association. The running flag, the
 * mux pools and the association map are shared by all client threads; start must come before any
 * traffic, and stop tears the shared state down.
 */
package com.allalia.mobile.app

import com.allalia.mobile.ImportedConnectionProfile
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.SocketFactory

/**
 * A null route means each target host is routed through RoutePolicy; a non-null route forces every
 * request onto it. allowDirectFallback only changes behaviour for RU_SINGLE targets.
 */
class AllaLiaLocalSocksServer(
    private val name: String,
    private val route: RouteAction?,
    private val profile: ImportedConnectionProfile,
    private val entrySessionId: String,
    private val exitSessionId: String?,
    private val protectSocket: (Socket) -> Unit,
    private val protectDatagramSocket: (DatagramSocket) -> Unit,
    private val socketFactory: SocketFactory? = null,
    private val underlyingNetwork: UnderlyingNetworkSelection? = null,
    private val nativeUdpAvailable: () -> Boolean = { false },
    private val onDataPlaneFailure: (String) -> Unit = {},
    private val allowDirectFallback: Boolean = false
) {
    // Used as the bind address for the TCP listener and for every UDP associate socket, and
    // advertised as the address in the UDP ASSOCIATE reply.
    val listenHost: String = ""
    // Makes start and stop act once each, and is polled by the accept, UDP and pipe loops so they
    // wind down after stop.
    private val running = AtomicBoolean(false)
    // Hosts the accept loop, one task per client, two pipe tasks per CONNECT and one udpLoop per
    // UDP association; shutdownNow in stop interrupts them.
    private val executor = Executors.newCachedThreadPool()
    // Shared by every UDP flow on the server, so flows with the same relay endpoint, token and
    // session reuse one native association.
    private val udpAssociations = ConcurrentHashMap<NativeUdpAssociationKey, NativeUdpAssociation>()
    // Each log call decrements the budget and only logs while the previous value was positive, so
    // at most 24 UDP messages are written over the server's lifetime.
    private val udpLogBudget = AtomicInteger(24)
    // Same budget scheme as the UDP budget, allowing at most 80 TCP messages.
    private val tcpLogBudget = AtomicInteger(80)
    private val udpFlowCounter = AtomicInteger(0)
    // Lock for both this list and datagramMuxPool; every access synchronizes on this list.
    private val muxPools = mutableListOf<AndroidMuxStreamPool>()
    // Round-robin counter for picking a TCP mux lane; it may overflow, which entryMuxPool masks.
    private val muxLane = AtomicInteger(0)
    // Created lazily on the first mux-backed UDP flow and kept apart from the TCP lanes.
    private var datagramMuxPool: AndroidMuxStreamPool? = null

    private var serverSocket: ServerSocket? = null
    // Reads 0 before start and after stop, because serverSocket is null then.
    val listenPort: Int get() = serverSocket?.localPort ?: 0

    // The compareAndSet makes a repeated start return the current port without binding a second
    // listener. Port 0 lets the system pick a free port, backlog is 128, and the chosen port is
    // returned.
    fun start(): Int {
        if (!running.compareAndSet(false, true)) {
            return listenPort
        }

        val socket = ServerSocket(0, 128, InetAddress.getByName(listenHost))
        socket.reuseAddress = true
        serverSocket = socket
        // The accept loop runs on the pool so start returns as soon as the socket is bound.
        executor.execute { acceptLoop(socket) }
        MobileDiagnosticLog.info("local_socks_started name=$name route=${route ?: "AUTO"} port=${socket.localPort}")
        return socket.localPort
    }

    fun stop() {
        // Only the first stop after a start does any work.
        if (!running.compareAndSet(true, false)) {
            return
        }
        // Closing the listener makes the blocked accept throw, which ends acceptLoop.
        runCatching { serverSocket?.close() }
        serverSocket = null
        // Pools are closed under the same lock entryDatagramPool takes, and running is already
        // false, so no new datagram pool can be created after this block.
        synchronized(muxPools) {
            muxPools.forEach { pool -> runCatching { pool.close() } }
            muxPools.clear()
            runCatching { datagramMuxPool?.close() }
            datagramMuxPool = null
        }
        // Native associations are only closed here; individual flows never close them.
        udpAssociations.values.forEach { it.close() }
        udpAssociations.clear()
        // Client sockets are not closed here; pipe loops also check running, so they stop once
        // their current read returns.
        executor.shutdownNow()
        MobileDiagnosticLog.info("local_socks_stopped name=$name")
    }

    // Any accept failure, including the one caused by stop closing the listener, ends the loop;
    // each accepted client gets its own pool task.
    private fun acceptLoop(server: ServerSocket) {
        while (running.get()) {
            val client = try {
                server.accept()
            } catch (_: Exception) {
                return
            }
            executor.execute {
                handleClient(client)
            }
        }
    }

    // client.use closes the client socket on every exit path. For UDP ASSOCIATE this call only
    // returns once the control connection ends. Exceptions are logged and not rethrown; if the
    // upstream cannot be opened, no SOCKS reply is sent and the client just sees the connection
    // close.
    private fun handleClient(client: Socket) {
        client.use { socket ->
            try {
                socket.tcpNoDelay = true
                // Buffer sizes are hints that the platform may reject, so failures are ignored.
                runCatching { socket.receiveBufferSize = SOCKET_BUFFER_SIZE }
                runCatching { socket.sendBufferSize = SOCKET_BUFFER_SIZE }
                val input = socket.getInputStream()
                val output = socket.getOutputStream()
                // A bad greeting closes the connection without any reply.
                if (!readGreeting(input, output)) {
                    return
                }
                // Null means a wrong version, an unknown address type or an empty domain, and gets
                // a general-failure reply.
                val request = readConnectRequest(input)
                if (request == null) {
                    writeReply(output, SOCKS_REPLY_GENERAL_FAILURE)
                    return
                }

                // The route is chosen before the command check so it appears in the log for every
                // command; for UDP ASSOCIATE the routing is actually done per datagram in udpLoop.
                val selectedRoute = selectRoute(request.host)
                logTcp("local_socks_request name=$name route=$selectedRoute command=${request.command} target=${request.host}:${request.port}")
                if (request.command == SOCKS_CMD_UDP_ASSOCIATE) {
                    handleUdpAssociate(socket, input, output)
                    return
                }
                if (request.command != SOCKS_CMD_CONNECT) {
                    writeReply(output, SOCKS_REPLY_COMMAND_NOT_SUPPORTED)
                    return
                }

                // The upstream is opened before the success reply, so the client only sees success
                // once the target is reachable.
                val upstream = openUpstreamWithFallback(request.host, request.port, selectedRoute)
                try {
                    logTcp("local_socks_upstream_opened name=$name route=$selectedRoute target=${request.host}:${request.port}")
                    writeReply(output, SOCKS_REPLY_SUCCEEDED)
                    // Blocks until both copy directions finish; the finally block closes the
                    // upstream even if piping throws.
                    pipeBidirectional(socket, upstream)
                } finally {
                    upstream.close()
                }
            } catch (error: Exception) {
                MobileDiagnosticLog.warn("local_socks_client_failed name=$name error=${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    // Reads VER and NMETHODS, then consumes the method list and always answers with no
    // authentication, whatever methods were offered. It returns false when the version is not 5 or
    // the count is zero or -1 at end of stream. Example: the bytes 05 01 00 read one method and
    // produce the reply 05 00.
    private fun readGreeting(input: InputStream, output: OutputStream): Boolean {
        val version = input.read()
        val methodCount = input.read()
        if (version != SOCKS_VERSION || methodCount <= 0) {
            return false
        }
        val methods = ByteArray(methodCount)
        readFully(input, methods)
        output.write(byteArrayOf(SOCKS_VERSION.toByte(), SOCKS_AUTH_NONE.toByte()))
        output.flush()
        return true
    }

    // The header is VER, CMD, RSV and ATYP; the reserved byte is ignored. readFully throws if the
    // stream ends mid-request, and handleClient logs that. The port is big-endian: bytes 0x01 0xBB
    // give 256 + 187 = 443.
    private fun readConnectRequest(input: InputStream): SocksRequest? {
        val header = ByteArray(4)
        readFully(input, header)
        if ((header[0].toInt() and 0xff) != SOCKS_VERSION) {
            return null
        }
        val command = header[1].toInt() and 0xff
        val host = when (header[3].toInt() and 0xff) {
            SOCKS_ATYP_IPV4 -> {
                val raw = ByteArray(4)
                readFully(input, raw)
                // IP literals are turned into text with getByAddress, which does not do a DNS
                // lookup.
                InetAddress.getByAddress(raw).hostAddress ?: return null
            }
            SOCKS_ATYP_DOMAIN -> {
                val length = input.read()
                // A zero length or end of stream (-1) is rejected before any allocation.
                if (length <= 0) return null
                val raw = ByteArray(length)
                readFully(input, raw)
                raw.toString(Charsets.UTF_8)
            }
            SOCKS_ATYP_IPV6 -> {
                val raw = ByteArray(16)
                readFully(input, raw)
                InetAddress.getByAddress(raw).hostAddress ?: return null
            }
            else -> return null
        }
        val portBytes = ByteArray(2)
        readFully(input, portBytes)
        val port = ((portBytes[0].toInt() and 0xff) shl 8) or (portBytes[1].toInt() and 0xff)
        return SocksRequest(command = command, host = host, port = port)
    }

    // The host is passed as both arguments to RoutePolicy.determineRoute.
    private fun selectRoute(host: String): RouteAction {
        return route ?: RoutePolicy.determineRoute(host, host)
    }

    // There is one branch per RouteAction. DIRECT and FOREIGN_SINGLE return raw sockets wrapped as
    // StreamConnection, while RU_SINGLE and FOREIGN_DOUBLE open a stream on a round-robin entry
    // mux lane, differing only in hopMode. FOREIGN_SINGLE throws IllegalStateException when there
    // is no exit session.
    private fun openUpstream(host: String, port: Int, selectedRoute: RouteAction): StreamConnection {
        return when (selectedRoute) {
            RouteAction.DIRECT -> {
                // A null factory and a factory that throws both fall back to a plain Socket.
                val socket = runCatching { socketFactory?.createSocket() }.getOrNull() ?: Socket()
                // protectSocket runs before connect, so it sees the socket before any traffic is
                // sent.
                protectSocket(socket)
                runCatching { socket.receiveBufferSize = SOCKET_BUFFER_SIZE }
                runCatching { socket.sendBufferSize = SOCKET_BUFFER_SIZE }
                // The 5 s timeout applies only to the direct TCP connect.
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                socket.tcpNoDelay = true
                socket.asStreamConnection()
            }
            RouteAction.RU_SINGLE -> {
                entryMuxPool().openStream(host, port, hopMode = "single")
            }
            RouteAction.FOREIGN_DOUBLE -> {
                entryMuxPool().openStream(host, port, hopMode = "")
            }
            RouteAction.FOREIGN_SINGLE -> {
                val exitSession = exitSessionId ?: error("Direct exit session is unavailable.")
                val socket = AndroidRelayTransport.openExitStream(
                    profile = profile,
                    sessionId = exitSession,
                    targetHost = host,
                    targetPort = port,
                    protectSocket = protectSocket,
                    socketFactory = socketFactory
                )
                socket.tcpNoDelay = true
                runCatching { socket.receiveBufferSize = SOCKET_BUFFER_SIZE }
                runCatching { socket.sendBufferSize = SOCKET_BUFFER_SIZE }
                socket.asStreamConnection()
            }
        }
    }

    // Fallback only applies when allowDirectFallback is set and the route is RU_SINGLE; every
    // other case makes a single attempt and lets errors propagate. After a relay failure a DIRECT
    // connection is tried. If that also fails, onDataPlaneFailure gets both reasons and the direct
    // error is rethrown for handleClient to log.
    private fun openUpstreamWithFallback(host: String, port: Int, selectedRoute: RouteAction): StreamConnection {
        if (!allowDirectFallback || selectedRoute != RouteAction.RU_SINGLE) {
            return openUpstream(host, port, selectedRoute)
        }
        return try {
            openUpstream(host, port, selectedRoute)
        } catch (error: Exception) {
            val reason = error.message ?: error.javaClass.simpleName
            MobileDiagnosticLog.warn(
                "russian_bank_relay_failed name=$name target=$host:$port " +
                    "error=$reason action=direct_fallback"
            )
            try {
                openUpstream(host, port, RouteAction.DIRECT)
            } catch (directError: Exception) {
                val directReason = directError.message ?: directError.javaClass.simpleName
                onDataPlaneFailure(
                    "russian bank relay and direct fallback unavailable for " +
                        "$host:$port: relay=$reason direct=$directReason"
                )
                throw directError
            }
        }
    }

    // On first use the list is filled up to MUX_LANES pools, and each call then hands out the next
    // lane. Example with 2 lanes: counter values 0, 1, 2 pick lanes 0, 1, 0.
    private fun entryMuxPool(): AndroidMuxStreamPool {
        synchronized(muxPools) {
            while (muxPools.size < MUX_LANES) {
                muxPools += AndroidMuxStreamPool(
                    profile = profile,
                    entrySessionId = entrySessionId,
                    protectSocket = protectSocket,
                    socketFactory = socketFactory,
                    onTransportFailure = { reason ->
                        onDataPlaneFailure("$name: $reason")
                    }
                )
            }
            // Masking with Int.MAX_VALUE keeps the index non-negative after the counter wraps:
            // Int.MIN_VALUE masks to 0, and 0 % 2 = 0.
            val index = (muxLane.getAndIncrement() and Int.MAX_VALUE) % muxPools.size
            return muxPools[index]
        }
    }

    // There is a single lazily created pool for UDP; its failures are reported with a UDP tag.
    // Checking running under the lock stop uses means a call after stop throws instead of creating
    // a pool that nothing would close.
    private fun entryDatagramPool(): AndroidMuxStreamPool {
        synchronized(muxPools) {
            check(running.get()) { "SOCKS server stopped" }
            return datagramMuxPool ?: AndroidMuxStreamPool(
                profile = profile,
                entrySessionId = entrySessionId,
                protectSocket = protectSocket,
                socketFactory = socketFactory,
                onTransportFailure = { reason ->
                    onDataPlaneFailure("$name UDP: $reason")
                }
            ).also {
                datagramMuxPool = it
                MobileDiagnosticLog.info("udp_lane_created name=$name isolated_from_tcp=true")
            }
        }
    }

    // Binds a UDP relay socket, replies with its port, starts udpLoop, then blocks reading the
    // control connection. When that read hits end of stream or an error, or the running flags are
    // found false between reads, the finally block stops the loop, closes the socket and every
    // flow, and closes the control socket.
    private fun handleUdpAssociate(
        controlSocket: Socket,
        controlInput: InputStream,
        output: OutputStream
    ) {
        val udpSocket = DatagramSocket(0, InetAddress.getByName(listenHost))
        protectDatagramSocket(udpSocket)
        runCatching { udpSocket.receiveBufferSize = SOCKET_BUFFER_SIZE }
        runCatching { udpSocket.sendBufferSize = SOCKET_BUFFER_SIZE }
        val flows = ConcurrentHashMap<SocksUdpFlowKey, SocksUdpFlow>()
        val udpRunning = AtomicBoolean(true)
        // The socket is already bound when the reply is sent, so datagrams the client sends
        // straight away queue in its buffer until udpLoop starts receiving.
        writeReply(
            output = output,
            reply = SOCKS_REPLY_SUCCEEDED,
            bindAddress = InetAddress.getByName(listenHost),
            bindPort = udpSocket.localPort
        )
        MobileDiagnosticLog.info("local_socks_udp_associate name=$name route=${route ?: "AUTO"} port=${udpSocket.localPort}")
        executor.execute { udpLoop(udpSocket, udpRunning, flows) }
        try {
            // Any bytes the client sends on the control connection are read and thrown away.
            val drain = ByteArray(128)
            while (running.get() && udpRunning.get() && controlInput.read(drain) >= 0) {
                // SOCKS5 UDP ASSOCIATE lives for as long as its control TCP connection.
            }
        } catch (_: Exception) {
        } finally {
            udpRunning.set(false)
            // Closing the socket makes the blocked receive in udpLoop throw SocketException, which
            // ends that loop.
            runCatching { udpSocket.close() }
            flows.values.forEach { it.close() }
            flows.clear()
            runCatching { controlSocket.close() }
            MobileDiagnosticLog.info("local_socks_udp_associate_closed name=$name route=${route ?: "AUTO"}")
        }
    }

    // Reuses one 64 KiB receive buffer; parsing copies the payload out before the next receive
    // overwrites it. Idle flows are pruned before each receive, so expiry is only checked when
    // datagrams arrive. Each new flow key opens a connection whose responses are wrapped in a
    // SOCKS UDP header and sent back to the client endpoint that created the flow.
    private fun udpLoop(
        udpSocket: DatagramSocket,
        udpRunning: AtomicBoolean,
        flows: ConcurrentHashMap<SocksUdpFlowKey, SocksUdpFlow>
    ) {
        val buffer = ByteArray(65535)
        while (running.get() && udpRunning.get() && !udpSocket.isClosed) {
            try {
                pruneUdpFlows(flows)
                val inbound = DatagramPacket(buffer, buffer.size)
                udpSocket.receive(inbound)
                val clientEndpoint = InetSocketAddress(inbound.address, inbound.port)
                // Malformed or fragmented datagrams are dropped without a log entry.
                val request = parseSocksUdpDatagram(inbound.data, inbound.offset, inbound.length) ?: continue
                val key = SocksUdpFlowKey(
                    clientHost = clientEndpoint.address.hostAddress ?: clientEndpoint.hostString,
                    clientPort = clientEndpoint.port,
                    targetHost = request.host,
                    targetPort = request.port
                )
                val flow = flows.getOrPut(key) {
                    val selectedRoute = selectRoute(request.host)
                    // Throwing inside getOrPut stores nothing, so every datagram to a suppressed
                    // target is dropped and logged (within the budget) by the generic catch below.
                    if (TrafficRuleSets.shouldSuppressUdp443(request.host, request.port)) {
                        logUdp("targeted_udp_443_suppressed name=$name target=${request.host}:${request.port} route=$selectedRoute")
                        error("youtube_udp_443_suppressed")
                    }
                    val connection = openUdpConnection(request.host, request.port, selectedRoute) { response ->
                        val encoded = encodeSocksUdpDatagram(request.host, request.port, response)
                        if (encoded.isNotEmpty()) {
                            runCatching {
                                udpSocket.send(DatagramPacket(encoded, encoded.size, clientEndpoint))
                            }
                        }
                    }
                    // The connection is started before it is stored, so responses can only arrive
                    // once the callback is in place.
                    connection.start()
                    SocksUdpFlow(selectedRoute, connection)
                }
                // remove(key, flow) only drops the entry if it still maps to this flow; the next
                // datagram to the target then opens a fresh connection. The error is rethrown so
                // it gets logged.
                try {
                    flow.connection.send(request.payload)
                } catch (error: Exception) {
                    flows.remove(key, flow)
                    flow.close()
                    throw error
                }
                // Only successful outbound sends refresh lastSeen; responses do not, so a flow
                // expires 120 s after the client's last datagram even while replies keep coming.
                flow.lastSeen = System.currentTimeMillis()
                logUdp("local_socks_udp_request name=$name route=${flow.route} target=${request.host}:${request.port} bytes=${request.payload.size}")
            } catch (_: SocketException) {
                break
            } catch (error: Exception) {
                logUdp("local_socks_udp_failed name=$name error=${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    // For RU_SINGLE with fallback allowed, a failure while opening the entry connection switches
    // to a direct connection; failures after opening do not fall back. Other routes map the same
    // way as TCP. FOREIGN_SINGLE needs both an exit session and exitClientToken and uses a native
    // association to the exit data endpoint with a null hopMode.
    private fun openUdpConnection(
        host: String,
        port: Int,
        selectedRoute: RouteAction,
        onResponse: (ByteArray) -> Unit
    ): UdpConnection {
        if (allowDirectFallback && selectedRoute == RouteAction.RU_SINGLE) {
            try {
                return openEntryUdpConnection(host, port, "single", onResponse)
            } catch (error: Exception) {
                MobileDiagnosticLog.warn(
                    "russian_bank_udp_relay_failed name=$name target=$host:$port " +
                        "error=${error.message ?: error.javaClass.simpleName} action=direct_fallback"
                )
                return DirectUdpConnection(
                    targetHost = host,
                    targetPort = port,
                    protectSocket = protectDatagramSocket,
                    onResponse = onResponse,
                    underlyingNetwork = underlyingNetwork
                )
            }
        }
        return when (selectedRoute) {
            RouteAction.DIRECT -> DirectUdpConnection(
                targetHost = host,
                targetPort = port,
                protectSocket = protectDatagramSocket,
                onResponse = onResponse,
                underlyingNetwork = underlyingNetwork
            )
            RouteAction.RU_SINGLE -> openEntryUdpConnection(host, port, "single", onResponse)
            RouteAction.FOREIGN_DOUBLE -> openEntryUdpConnection(host, port, "", onResponse)
            RouteAction.FOREIGN_SINGLE -> {
                val exitSession = exitSessionId ?: error("Direct exit session is unavailable.")
                val clientToken = profile.exitClientToken ?: error("exit_client_token is missing.")
                val association = nativeUdpAssociation(
                    relayHost = profile.exit.dataHost,
                    relayPort = profile.exit.dataPort,
                    token = clientToken,
                    sessionId = exitSession
                )
                NativeUdpConnection(
                    association = association,
                    flowId = socksUdpFlowId(host, port),
                    targetHost = host,
                    targetPort = port,
                    hopMode = null,
                    onResponse = onResponse
                )
            }
        }
    }

    // nativeUdpAvailable is asked for every new flow, so flows created at different times may use
    // different transports. Without native UDP the flow goes through the shared datagram mux pool;
    // with it, the flow rides a native association using the entry token and session.
    private fun openEntryUdpConnection(
        host: String,
        port: Int,
        hopMode: String,
        onResponse: (ByteArray) -> Unit
    ): UdpConnection {
        if (!nativeUdpAvailable()) {
            // hopMode is appended directly after the port in this log line.
            logUdp("mux_udp_selected name=$name target=$host:$port$hopMode")
            return entryDatagramPool().openDatagram(host, port, hopMode, onResponse)
        }
        return NativeUdpConnection(
            association = nativeUdpAssociation(
                relayHost = entryNativeUdpHost(),
                relayPort = entryNativeUdpPort(),
                token = profile.clientToken,
                sessionId = entrySessionId
            ),
            flowId = socksUdpFlowId(host, port),
            targetHost = host,
            targetPort = port,
            hopMode = hopMode,
            onResponse = onResponse
        )
    }

    // The override host is used only if it is non-null and not blank; otherwise the entry data
    // host is used.
    private fun entryNativeUdpHost(): String {
        return profile.entryNativeUdpHost
            ?.takeIf { it.isNotBlank() }
            ?: profile.entry.dataHost
    }

    // The override port is used only if it is positive; otherwise the entry data port is used.
    private fun entryNativeUdpPort(): Int {
        return profile.entryNativeUdpPort
            ?.takeIf { it > 0 }
            ?: profile.entry.dataPort
    }

    // The key is made of all four values, so flows reach the same association only when relay,
    // token and session all match. The first request for a key creates and starts the association,
    // and later flows reuse it.
    private fun nativeUdpAssociation(
        relayHost: String,
        relayPort: Int,
        token: String,
        sessionId: String
    ): NativeUdpAssociation {
        val key = NativeUdpAssociationKey(
            relayHost = relayHost,
            relayPort = relayPort,
            token = token,
            sessionId = sessionId
        )
        return udpAssociations.getOrPut(key) {
            NativeUdpAssociation(
                relayHost = relayHost,
                relayPort = relayPort,
                token = token,
                sessionId = sessionId,
                protectDatagramSocket = protectDatagramSocket,
                underlyingNetwork = underlyingNetwork
            ).also { it.start() }
        }
    }

    private fun parseSocksUdpDatagram(bytes: ByteArray, offset: Int, length: Int): SocksUdpRequest? {
        if (length < 10 || bytes[offset].toInt() != 0 || bytes[offset + 1].toInt() != 0) {
            return null
        }
        // A non-zero FRAG byte means a fragment, and fragments are rejected.
        if ((bytes[offset + 2].toInt() and 0xff) != 0) {
            return null
        }
        var position = offset + 3
        val atyp = bytes[position++].toInt() and 0xff
        val host = when (atyp) {
            SOCKS_ATYP_IPV4 -> {
                if (position + 4 > offset + length) return null
                val raw = bytes.copyOfRange(position, position + 4)
                position += 4
                InetAddress.getByAddress(raw).hostAddress ?: return null
            }
            SOCKS_ATYP_DOMAIN -> {
                if (position >= offset + length) return null
                val domainLength = bytes[position++].toInt() and 0xff
                if (domainLength <= 0 || position + domainLength > offset + length) return null
                String(bytes, position, domainLength, Charsets.UTF_8).also {
                    position += domainLength
                }
            }
            SOCKS_ATYP_IPV6 -> {
                if (position + 16 > offset + length) return null
                val raw = bytes.copyOfRange(position, position + 16)
                position += 16
                InetAddress.getByAddress(raw).hostAddress ?: return null
            }
            else -> return null
        }
        if (position + 2 > offset + length) {
            return null
        }
        val port = ((bytes[position].toInt() and 0xff) shl 8) or (bytes[position + 1].toInt() and 0xff)
        position += 2
        // The payload is everything after the port and may be empty.
        val payload = bytes.copyOfRange(position, offset + length)
        return SocksUdpRequest(host = host, port = port, payload = payload)
    }

    // Builds the client-facing header for a response. getByName does no lookup for IP literals;
    // for a domain it may resolve the name, and if that succeeds the header carries the resolved
    // address instead of the name. When resolution fails, the domain form is used, and a name over
    // 255 bytes gives an empty array, which the caller skips.
    private fun encodeSocksUdpDatagram(host: String, port: Int, payload: ByteArray): ByteArray {
        val address = runCatching { InetAddress.getByName(host) }.getOrNull()
        val header = ByteArrayOutputStream()
        header.write(byteArrayOf(0, 0, 0))
        when {
            address is Inet4Address -> {
                header.write(SOCKS_ATYP_IPV4)
                header.write(address.address)
            }
            address is Inet6Address -> {
                header.write(SOCKS_ATYP_IPV6)
                header.write(address.address)
            }
            else -> {
                val encoded = host.toByteArray(Charsets.UTF_8)
                if (encoded.size > 255) {
                    return ByteArray(0)
                }
                header.write(SOCKS_ATYP_DOMAIN)
                header.write(encoded.size)
                header.write(encoded)
            }
        }
        // Big-endian port: 443 is written as 0x01 then 0xBB.
        header.write((port ushr 8) and 0xff)
        header.write(port and 0xff)
        header.write(payload)
        return header.toByteArray()
    }

    // Expired entries are collected before any removal. remove returns null for a key that is
    // already gone, so no flow is closed twice. The TTL is 120000 ms since lastSeen.
    private fun pruneUdpFlows(flows: ConcurrentHashMap<SocksUdpFlowKey, SocksUdpFlow>) {
        val now = System.currentTimeMillis()
        val expired = flows.filterValues { now - it.lastSeen > UDP_FLOW_TTL_MS }
        expired.keys.forEach { key ->
            flows.remove(key)?.close()
        }
    }

    // Millisecond time and a per-server sequence, both in base 36; the mask keeps the sequence
    // non-negative after overflow. Example: sequence 36 is written as "10".
    private fun socksUdpFlowId(host: String, port: Int): String {
        val sequence = udpFlowCounter.incrementAndGet() and Int.MAX_VALUE
        return "${System.currentTimeMillis().toString(36)}-${sequence.toString(36)}"
    }

    private fun logUdp(message: String) {
        if (udpLogBudget.getAndDecrement() > 0) {
            MobileDiagnosticLog.info(message)
        }
    }

    private fun logTcp(message: String) {
        if (tcpLogBudget.getAndDecrement() > 0) {
            MobileDiagnosticLog.info(message)
        }
    }

    // The reply is VER, REP, RSV, ATYP, ADDR, PORT, always in IPv4 form; any address that is not 4
    // bytes is sent as 0.0.0.0. Example: port 1080 is written as 0x04 0x38.
    private fun writeReply(
        output: OutputStream,
        reply: Int,
        bindAddress: InetAddress = InetAddress.getByName("0.0.0.0"),
        bindPort: Int = 0
    ) {
        val address = bindAddress.address?.takeIf { it.size == 4 } ?: byteArrayOf(0, 0, 0, 0)
        output.write(
            byteArrayOf(
                SOCKS_VERSION.toByte(),
                reply.toByte(),
                0,
                SOCKS_ATYP_IPV4.toByte()
            ) + address + byteArrayOf((bindPort shr 8).toByte(), bindPort.toByte())
        )
        output.flush()
    }

    // Two pool tasks each copy one direction. Whichever ends first closes both sides, which
    // unblocks the other's read, so the latch reaches zero. The calling client thread waits on the
    // latch the whole time.
    private fun pipeBidirectional(left: Socket, right: StreamConnection) {
        val done = CountDownLatch(2)
        val leftInput = left.getInputStream()
        val leftOutput = left.getOutputStream()
        val rightInput = right.input
        val rightOutput = right.output

        executor.execute {
            pipe(leftInput, rightOutput, closeBoth = {
                runCatching { left.close() }
                right.close()
            }, done)
        }
        executor.execute {
            pipe(rightInput, leftOutput, closeBoth = {
                runCatching { left.close() }
                right.close()
            }, done)
        }
        done.await()
    }

    // A read of 0 or less ends the copy. Exceptions are swallowed because the other direction
    // closing the sockets makes this read throw. The finally block always counts down, so await
    // cannot hang when a copy fails.
    private fun pipe(
        input: InputStream,
        output: OutputStream,
        closeBoth: () -> Unit,
        done: CountDownLatch
    ) {
        try {
            val buffer = ByteArray(STREAM_BUFFER_SIZE)
            while (running.get()) {
                val read = input.read(buffer)
                if (read <= 0) break
                output.write(buffer, 0, read)
            }
            output.flush()
        } catch (_: Exception) {
        } finally {
            runCatching { closeBoth() }
            done.countDown()
        }
    }

    // The close lambda swallows errors, so both pipe tasks and handleClient's finally block can
    // call it again without risk of an exception.
    private fun Socket.asStreamConnection(): StreamConnection {
        return StreamConnection(
            input = getInputStream(),
            output = getOutputStream(),
            close = { runCatching { close() } }
        )
    }

    // Loops because a single read may return fewer bytes than requested; end of stream throws
    // IllegalStateException.
    private fun readFully(input: InputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) {
                error("SOCKS stream closed.")
            }
            offset += read
        }
    }

    private data class SocksRequest(
        val command: Int,
        val host: String,
        val port: Int
    )

    private data class SocksUdpRequest(
        val host: String,
        val port: Int,
        val payload: ByteArray
    )

    // Including the client endpoint means two clients, or two targets from one client, each get
    // their own flow and connection.
    private data class SocksUdpFlowKey(
        val clientHost: String,
        val clientPort: Int,
        val targetHost: String,
        val targetPort: Int
    )

    // lastSeen is what pruneUdpFlows compares against the TTL; closing the flow closes only its
    // connection.
    private data class SocksUdpFlow(
        val route: RouteAction,
        val connection: UdpConnection,
        @Volatile var lastSeen: Long = System.currentTimeMillis()
    ) {
        fun close() {
            connection.close()
        }
    }

    // The SOCKS5 values are the protocol's no-authentication method, commands, address types and
    // reply codes. The socket size is a 1 MiB buffer hint and the stream size a 64 KiB copy chunk.
    companion object {
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val UDP_FLOW_TTL_MS = 120_000L
        private const val SOCKET_BUFFER_SIZE = 1024 * 1024
        private const val STREAM_BUFFER_SIZE = 64 * 1024
        private const val MUX_LANES = 2
        private const val SOCKS_VERSION = 5
        private const val SOCKS_AUTH_NONE = 0
        private const val SOCKS_CMD_CONNECT = 1
        private const val SOCKS_CMD_UDP_ASSOCIATE = 3
        private const val SOCKS_ATYP_IPV4 = 1
        private const val SOCKS_ATYP_DOMAIN = 3
        private const val SOCKS_ATYP_IPV6 = 4
        private const val SOCKS_REPLY_SUCCEEDED = 0
        private const val SOCKS_REPLY_GENERAL_FAILURE = 1
        private const val SOCKS_REPLY_COMMAND_NOT_SUPPORTED = 7
    }
}
