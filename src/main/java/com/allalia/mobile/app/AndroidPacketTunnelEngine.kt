/*
 * Runs a user-space IPv4 stack over an Android TUN descriptor. It reads raw packets, answers the
 * client's TCP handshakes itself and relays each connection's bytes, UDP datagrams and port-53 DNS
 * queries over a transport chosen per destination: a direct socket, a relay packet channel, an
 * exit stream or a native UDP association. Packets flow from tunLoop through parseIpv4Packet into
 * the TCP or UDP handler, which keep per-4-tuple state in concurrent maps. Replies are built as
 * raw packets and written to the one shared output stream under its lock. DNS answers seen here
 * fill dnsCache, so later flows to those addresses are routed by domain. start must run before
 * traffic is handled, and stop tears everything down once.
 */
package com.allalia.mobile.app

import android.os.ParcelFileDescriptor
import com.allalia.mobile.ImportedConnectionProfile
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ByteOrder.BIG_ENDIAN
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/**
 * The engine owns the TUN streams, a worker pool and the flow tables. The two protect callbacks
 * are passed to every path here that opens an outward socket. Routes come from RoutePolicy, and
 * entrySessionId and exitSessionId select which relay session a route uses.
 */
internal class AndroidPacketTunnelEngine(
    tunInterface: ParcelFileDescriptor,
    tunnelSingle: AndroidRelayPacketTunnelSession?,
    tunnelDouble: AndroidRelayPacketTunnelSession?,
    private val profile: ImportedConnectionProfile,
    private val entrySessionId: String,
    private val exitSessionId: String?,
    private val protectSocket: (Socket) -> Unit,
    private val protectDatagramSocket: (DatagramSocket) -> Unit,
    private val statusPublisher: (String) -> Unit
) {
    /**
     * Set to false only by stop; tunLoop checks it before each read.
     */
    private val running = AtomicBoolean(true)
    /**
     * Both streams wrap the same descriptor. Only the tunLoop thread reads input, while output is
     * written from tunLoop, pool tasks, probe threads and connection threads, so every write to it
     * holds output's monitor.
     */
    private val input = FileInputStream(tunInterface.fileDescriptor)
    private val output = FileOutputStream(tunInterface.fileDescriptor)
    /**
     * The pool holds 12 threads. tunLoop occupies one of them for the engine's lifetime, and DNS
     * lookups use the rest. TCP connections and UDP probes start their own threads instead.
     */
    private val executor = Executors.newFixedThreadPool(12)
    /**
     * A channel exists only when its session was passed in. Routes that need a missing channel
     * fall back to the other one or fail the flow.
     */
    private val channelSingle = tunnelSingle?.let { PacketTunnelChannel(it.socket, it.wsMode) }
    private val channelDouble = tunnelDouble?.let { PacketTunnelChannel(it.socket, it.wsMode) }
    /**
     * Keys take the client's address and port from packets read off the TUN, so replies are built
     * by swapping the two sides of the key.
     */
    private val tcpFlows = ConcurrentHashMap<FlowKey, TcpFlow>()
    private val udpFlows = ConcurrentHashMap<FlowKey, UdpFlow>()
    /**
     * One association is kept per relay host, port, token and session. UDP flows on the same relay
     * share it.
     */
    private val nativeUdpAssociations = ConcurrentHashMap<NativeUdpAssociationKey, NativeUdpAssociation>()
    /**
     * Each log helper decrements its own counter, so only the first 40 messages of each kind reach
     * the diagnostic log during the engine's life.
     */
    private val tcpLogBudget = AtomicInteger(40)
    private val dnsLogBudget = AtomicInteger(40)
    private val udpLogBudget = AtomicInteger(40)
    /**
     * Limits concurrent DNS lookups to 32. A query that finds no permit is answered with SERVFAIL
     * at once instead of waiting.
     */
    private val dnsSemaphore = Semaphore(32)
    /**
     * Maps a route|ip|port key to the epoch millisecond until which UDP to that target is refused.
     */
    private val suppressedUdp443 = ConcurrentHashMap<String, Long>()
    /**
     * Keys are IPv4 addresses in the same big-endian Int form that parseIpv4Packet produces. The
     * value is the last queried domain whose answer contained that address. Entries are only added
     * or overwritten.
     */
    private val dnsCache = ConcurrentHashMap<Int, String>()

    /**
     * The channels are started before the read loop is queued, so an openStream call from the
     * first SYN goes to a started channel.
     */
    fun start() {
        channelSingle?.start()
        channelDouble?.start()
        executor.execute { tunLoop() }
        MobileDiagnosticLog.info("packet_engine_started single=${channelSingle != null} double=${channelDouble != null}")
        statusPublisher("Android packet engine started for IPv4 TCP, DNS-over-TCP, and native UDP traffic.")
    }

    /**
     * compareAndSet lets only the first caller tear down. Once running is false, tunLoop exits at
     * its next loop check, and a read that fails on the closed streams also ends it. shutdownNow
     * interrupts the pool, including running DNS tasks, before the flows and the shared
     * associations are closed.
     */
    fun stop() {
        if (!running.compareAndSet(true, false)) return
        channelSingle?.close()
        channelDouble?.close()
        runCatching { input.close() }
        runCatching { output.close() }
        executor.shutdownNow()
        tcpFlows.values.forEach { it.close() }
        tcpFlows.clear()
        udpFlows.values.forEach { it.close() }
        udpFlows.clear()
        nativeUdpAssociations.values.forEach { it.close() }
        nativeUdpAssociations.clear()
        MobileDiagnosticLog.info("packet_engine_stopped")
    }

    /**
     * Each read returns one packet from the TUN. copyOf gives the handler its own array because
     * the buffer is reused on the next read. A read exception ends the loop, a zero-length read is
     * retried, and an exception from one packet is logged and skipped so the loop goes on.
     */
    private fun tunLoop() {
        val buffer = ByteArray(32767)
        while (running.get()) {
            val read = try {
                input.read(buffer)
            } catch (exception: Exception) {
                break
            }
            if (read <= 0) continue
            try {
                handlePacket(buffer.copyOf(read))
            } catch (exception: Exception) {
                MobileDiagnosticLog.warn("packet_engine_nonfatal ${exception.message ?: exception.javaClass.simpleName}")
            }
        }
    }

    /**
     * Non-IPv4 packets and protocols other than TCP (6) and UDP (17) are dropped silently.
     */
    private fun handlePacket(packet: ByteArray) {
        val ipv4 = parseIpv4Packet(packet) ?: return
        when (ipv4.protocol) {
            6 -> handleTcpPacket(ipv4)
            17 -> handleUdpPacket(ipv4)
        }
    }

    /**
     * Acts as the remote end of every client TCP connection. RST drops the flow. A bare SYN
     * creates a flow and opens an upstream connection, but the SYN-ACK is only sent from onOpened.
     * All other segments need an existing flow.
     */
    private fun handleTcpPacket(ipv4: Ipv4Packet) {
        val tcp = parseTcpSegment(ipv4) ?: return
        val key = FlowKey(ipv4.sourceIp, ipv4.destinationIp, tcp.sourcePort, tcp.destinationPort)

        if (tcp.isRst) {
            tcpFlows.remove(key)?.close()
            return
        }
        if (tcp.isSyn && !tcp.isAck) {
            // A retransmitted SYN for a live flow is ignored, so each 4-tuple gets at most one
            // upstream connection.
            if (tcpFlows.containsKey(key)) return
            val targetIp = ipv4ToHost(key.remoteIp)
            // If no DNS answer for this address passed through the engine, domain is null and the
            // route is chosen from the IP literal alone.
            val domain = dnsCache[key.remoteIp]
            val route = RoutePolicy.determineRoute(domain ?: targetIp, targetIp)
            logTcp("tcp_syn target=$targetIp:${key.remotePort} domain=${domain ?: "-"} route=$route")
            // Port 853 is refused with a reset before any route is used. Only port-53 UDP queries
            // take the DNS path in handleUdpPacket.
            if (key.remotePort == DNS_OVER_TLS_PORT) {
                logTcp("tcp_dot_suppressed target=$targetIp:${key.remotePort}")
                sendTcpResetForSyn(ipv4, tcp)
                return
            }
            val streamId = UUID.randomUUID().toString()
            // The SYN uses one sequence number, so the first expected client byte is ISN+1 modulo
            // 2^32. For example, ISN 4294967295 gives clientNextSeq 0. The engine's own ISN is
            // random in [1, 0x7ffffffe].
            val flow = TcpFlow(
                key = key,
                streamId = streamId,
                clientNextSeq = (tcp.sequenceNumber + 1L) and 0xffff_ffffL,
                serverSeq = Random.nextLong(1, 0x7fff_ffff)
            )
            // The flow is stored before the upstream starts, so segments that arrive before
            // onOpened find it. opened stays false until then.
            tcpFlows[key] = flow
            
            // Callbacks may run on threads other than tunLoop, such as the direct connection's
            // reader thread, and they read and advance the flow's sequence fields.
            val streamListener = object : PacketTunnelStreamListener {
                override fun onOpened() {
                    logTcp("tcp_opened target=$targetIp:${key.remotePort} route=$route")
                    // SYN-ACK: seq is the engine's ISN and ack is the client's ISN+1.
                    sendTcpPacket(
                        sourceIp = key.remoteIp,
                        destinationIp = key.clientIp,
                        sourcePort = key.remotePort,
                        destinationPort = key.clientPort,
                        sequenceNumber = flow.serverSeq,
                        acknowledgmentNumber = flow.clientNextSeq,
                        syn = true,
                        ack = true
                    )
                    // The SYN-ACK uses one sequence number, so upstream data starts at ISN+1.
                    flow.serverSeq = (flow.serverSeq + 1) and 0xffff_ffffL
                    flow.opened = true
                }
                // Upstream bytes are cut into segments of up to 1200 bytes, each written at once
                // without waiting for client ACKs. For example, 3000 bytes go out as 1200, 1200
                // and 600, and serverSeq advances by each chunk.
                override fun onData(payload: ByteArray) {
                    logTcp("tcp_data_from_upstream target=$targetIp:${key.remotePort} bytes=${payload.size}")
                    val segmentSize = TCP_PAYLOAD_MSS
                    var offset = 0
                    while (offset < payload.size) {
                        val end = minOf(offset + segmentSize, payload.size)
                        val chunk = payload.copyOfRange(offset, end)
                        val sent = sendTcpPacket(
                            sourceIp = key.remoteIp,
                            destinationIp = key.clientIp,
                            sourcePort = key.remotePort,
                            destinationPort = key.clientPort,
                            sequenceNumber = flow.serverSeq,
                            acknowledgmentNumber = flow.clientNextSeq,
                            ack = true,
                            psh = true,
                            payload = chunk
                        )
                        // A failed TUN write drops the flow and abandons the rest of the payload.
                        if (!sent) {
                            tcpFlows.remove(key)?.close()
                            break
                        }
                        flow.serverSeq = (flow.serverSeq + chunk.size) and 0xffff_ffffL
                        offset = end
                    }
                }
                // Upstream end-of-stream becomes FIN+ACK to the client. The flow leaves the table
                // here, but its connection is not closed by this callback.
                override fun onClosed() {
                    logTcp("tcp_closed target=$targetIp:${key.remotePort}")
                    sendTcpPacket(
                        sourceIp = key.remoteIp,
                        destinationIp = key.clientIp,
                        sourcePort = key.remotePort,
                        destinationPort = key.clientPort,
                        sequenceNumber = flow.serverSeq,
                        acknowledgmentNumber = flow.clientNextSeq,
                        ack = true,
                        fin = true
                    )
                    tcpFlows.remove(key)
                }
                // Upstream failure becomes RST+ACK to the client, and the error is published to
                // the status line.
                override fun onError(message: String) {
                    logTcp("tcp_error target=$targetIp:${key.remotePort} route=$route error=$message")
                    sendTcpPacket(
                        sourceIp = key.remoteIp,
                        destinationIp = key.clientIp,
                        sourcePort = key.remotePort,
                        destinationPort = key.clientPort,
                        sequenceNumber = flow.serverSeq,
                        acknowledgmentNumber = flow.clientNextSeq,
                        ack = true,
                        rst = true
                    )
                    tcpFlows.remove(key)
                    statusPublisher("TCP flow error for $targetIp:${key.remotePort}: $message")
                }
            }
            
            // flow.connection is set before the stream is opened, so client data arriving after
            // the SYN-ACK has a target. RU_SINGLE prefers the single channel and falls back to the
            // double channel. FOREIGN_DOUBLE accepts only the double channel. FOREIGN_SINGLE needs
            // both an exit session and profile.exitClientToken. Any missing transport goes through
            // onError, which resets the client.
            when (route) {
                RouteAction.DIRECT -> {
                    val connection = DirectStreamConnection(targetIp, key.remotePort, protectSocket, streamListener)
                    flow.connection = connection
                    connection.start()
                }
                RouteAction.RU_SINGLE -> {
                    if (channelSingle != null) {
                        flow.connection = PacketTunnelStreamConnection(channelSingle, flow.streamId)
                        channelSingle.openStream(flow.streamId, targetIp, key.remotePort, streamListener)
                    } else if (channelDouble != null) {
                        // Fall back to the double-hop channel when no single channel exists
                        flow.connection = PacketTunnelStreamConnection(channelDouble, flow.streamId)
                        channelDouble.openStream(flow.streamId, targetIp, key.remotePort, streamListener)
                    } else {
                        streamListener.onError("No packet tunnel available")
                    }
                }
                RouteAction.FOREIGN_SINGLE -> {
                    val sessionId = exitSessionId
                    if (sessionId != null && profile.exitClientToken != null) {
                        val connection = ExitDirectStreamConnection(profile, sessionId, targetIp, key.remotePort, protectSocket, streamListener)
                        flow.connection = connection
                        connection.start()
                    } else {
                        streamListener.onError("Direct exit session is unavailable")
                    }
                }
                RouteAction.FOREIGN_DOUBLE -> {
                    if (channelDouble != null) {
                        flow.connection = PacketTunnelStreamConnection(channelDouble, flow.streamId)
                        channelDouble.openStream(flow.streamId, targetIp, key.remotePort, streamListener)
                    } else {
                        streamListener.onError("No packet tunnel available")
                    }
                }
            }
            return
        }

        // A non-SYN segment for an unknown flow is ignored without a reset.
        val flow = tcpFlows[key] ?: return
        // Client ACK numbers are not tracked, so an empty segment matters only when it carries
        // FIN. The FIN takes one sequence number past the segment's seq. The upstream is
        // half-closed and the FIN is acknowledged. The flow stays in the table until upstream
        // closes or fails.
        if (tcp.payload.isEmpty()) {
            if (tcp.isFin) {
                flow.clientNextSeq = (tcp.sequenceNumber + 1L) and 0xffff_ffffL
                flow.connection?.closeStream()
                sendTcpPacket(
                    sourceIp = key.remoteIp,
                    destinationIp = key.clientIp,
                    sourcePort = key.remotePort,
                    destinationPort = key.clientPort,
                    sequenceNumber = flow.serverSeq,
                    acknowledgmentNumber = flow.clientNextSeq,
                    ack = true
                )
            }
            return
        }
        // Only bytes from clientNextSeq on are forwarded: a retransmitted segment is just
        // acknowledged again, and a segment beyond clientNextSeq waits for the missing bytes.
        val alreadyReceived = (flow.clientNextSeq - tcp.sequenceNumber) and 0xffff_ffffL
        if (alreadyReceived < tcp.payload.size) {
            // Moves to the end of this segment; the modulo keeps the value in 32 bits across wrap.
            flow.clientNextSeq = (tcp.sequenceNumber + tcp.payload.size) and 0xffff_ffffL
            flow.connection?.sendData(tcp.payload.copyOfRange(alreadyReceived.toInt(), tcp.payload.size))
            // A FIN on the last data segment uses one more sequence number and closes upstream.
            if (tcp.isFin) {
                flow.clientNextSeq = (flow.clientNextSeq + 1L) and 0xffff_ffffL
                flow.connection?.closeStream()
            }
        }
        // Acknowledge the data received from the client.
        sendTcpPacket(
            sourceIp = key.remoteIp,
            destinationIp = key.clientIp,
            sourcePort = key.remotePort,
            destinationPort = key.clientPort,
            sequenceNumber = flow.serverSeq,
            acknowledgmentNumber = flow.clientNextSeq,
            ack = true
        )
    }

    /**
     * Empty datagrams are dropped. Any port other than 53 goes to the generic UDP path. Port-53
     * queries are resolved over TCP on the pool, and the answer is sent back as a UDP reply from
     * the server the client addressed.
     */
    private fun handleUdpPacket(ipv4: Ipv4Packet) {
        val udp = parseUdpDatagram(ipv4) ?: return
        if (udp.payload.isEmpty()) return
        if (udp.destinationPort != 53) {
            handleGenericUdpPacket(ipv4, udp)
            return
        }
        val domain = DnsParser.extractDomainFromQuery(udp.payload)
        logDns("dns_query server=${ipv4ToHost(ipv4.destinationIp)} domain=${domain ?: "-"}")
        
        // tryAcquire does not block tunLoop. The permit is given back in the task's finally block.
        if (!dnsSemaphore.tryAcquire()) {
            MobileDiagnosticLog.warn("dns_dropped_overload domain=${domain ?: "-"}")
            sendDnsServfail(ipv4, udp)
            return
        }

        executor.execute {
            try {
                val resolved = resolveDnsOverTcp(ipv4.destinationIp, udp.payload)
                logDns("dns_response domain=${domain ?: "-"} bytes=${resolved.size}")
                if (domain != null) {
                    DnsParser.extractIpsFromResponse(resolved).forEach { ipStr ->
                        val parts = ipStr.split(".")
                        if (parts.size == 4) {
                            val ipInt = (parts[0].toInt() shl 24) or (parts[1].toInt() shl 16) or (parts[2].toInt() shl 8) or parts[3].toInt()
                            dnsCache[ipInt] = domain
                        }
                    }
                }
                sendUdpPacket(
                    sourceIp = ipv4.destinationIp,
                    destinationIp = ipv4.sourceIp,
                    sourcePort = udp.destinationPort,
                    destinationPort = udp.sourcePort,
                    payload = resolved
                )
            } catch (exception: Exception) {
                MobileDiagnosticLog.warn("dns_failed domain=${domain ?: "-"} error=${exception.message ?: exception.javaClass.simpleName}")
                statusPublisher("DNS-over-TCP failed: ${exception.message ?: "unknown error."}")
                // Any failure in lookup, routing or reply is answered with a SERVFAIL built from
                // the original query.
                sendDnsServfail(ipv4, udp)
            } finally {
                dnsSemaphore.release()
            }
        }
    }

    private fun sendDnsServfail(ipv4: Ipv4Packet, udp: UdpDatagram) {
        // If no SERVFAIL can be built from the payload, the client gets no reply at all.
        val servfailResponse = DnsParser.buildServfailResponse(udp.payload) ?: return
        sendUdpPacket(
            sourceIp = ipv4.destinationIp,
            destinationIp = ipv4.sourceIp,
            sourcePort = udp.destinationPort,
            destinationPort = udp.sourcePort,
            payload = servfailResponse
        )
    }

    /**
     * Runs only on the tunLoop thread. There are three refusal checks, each answered with ICMP
     * port unreachable, before the flow is looked up or created. Every call ends by pruning idle
     * flows.
     */
    private fun handleGenericUdpPacket(ipv4: Ipv4Packet, udp: UdpDatagram) {
        val key = FlowKey(ipv4.sourceIp, ipv4.destinationIp, udp.sourcePort, udp.destinationPort)
        val targetIp = ipv4ToHost(key.remoteIp)
        val domain = dnsCache[key.remoteIp]
        val route = RoutePolicy.determineRoute(domain ?: targetIp, targetIp)
        logUdp("udp_packet target=$targetIp:${key.remotePort} domain=${domain ?: "-"} route=$route bytes=${udp.payload.size}")
        // TrafficRuleSets decides from the cached domain and the port before any per-target state
        // is consulted.
        if (TrafficRuleSets.shouldSuppressUdp443(domain, key.remotePort)) {
            logUdp("youtube_udp_443_suppressed target=$targetIp:${key.remotePort} domain=${domain ?: "-"} route=$route")
            sendIcmpPortUnreachable(ipv4)
            return
        }
        val suppressionKey = udpSuppressionKey(targetIp, key.remotePort, route)
        // Only port 443 is looked up in the suppression map that the blackhole probe fills.
        if (key.remotePort == 443 && isUdpSuppressed(suppressionKey)) {
            logUdp("udp_443_suppressed target=$targetIp:${key.remotePort} route=$route")
            sendIcmpPortUnreachable(ipv4)
            return
        }
        if (key.remotePort == DNS_OVER_TLS_PORT) {
            logUdp("udp_dot_suppressed target=$targetIp:${key.remotePort} route=$route")
            sendIcmpPortUnreachable(ipv4)
            return
        }
        try {
            // The connection is built inside getOrPut, so if createUdpConnection throws, no entry
            // is stored. The probe is scheduled only when a new non-direct flow to port 443 is
            // created.
            val flow = udpFlows.getOrPut(key) {
                val newFlow = UdpFlow(createUdpConnection(key, route, targetIp))
                if (key.remotePort == 443 && route != RouteAction.DIRECT) {
                    scheduleUdp443BlackholeProbe(key, suppressionKey, targetIp, route, ipv4)
                }
                newFlow
            }
            // lastSeen is refreshed only by client sends, not by responses. A flow the client has
            // not used for 120 s is pruned even if replies still arrive.
            flow.lastSeen = System.currentTimeMillis()
            flow.connection.send(udp.payload)
        } catch (exception: Exception) {
            MobileDiagnosticLog.warn("udp_flow_failed target=$targetIp:${key.remotePort} route=$route error=${exception.message ?: exception.javaClass.simpleName}")
            statusPublisher("UDP flow error for $targetIp:${key.remotePort}: ${exception.message ?: "unknown error."}")
            udpFlows.remove(key)?.close()
        }
        // There is no timer; stale flows are only removed when some generic UDP packet arrives.
        pruneUdpFlows()
    }

    private fun createUdpConnection(key: FlowKey, route: RouteAction, targetIp: String): UdpConnection {
        // Every response increments the flow's counter, which the blackhole probe reads, and is
        // written back with the key's sides swapped.
        val onData: (ByteArray) -> Unit = { data ->
            udpFlows[key]?.responses?.incrementAndGet()
            sendUdpPacket(
                sourceIp = key.remoteIp,
                destinationIp = key.clientIp,
                sourcePort = key.remotePort,
                destinationPort = key.clientPort,
                payload = data
            )
        }
        // RU_SINGLE and FOREIGN_DOUBLE share the entry relay association and differ only in
        // hopMode. FOREIGN_SINGLE uses the exit relay with the exit token and no hop mode. A
        // missing exit session or token throws here, and handleGenericUdpPacket catches it.
        val connection = when (route) {
            RouteAction.DIRECT -> DirectUdpConnection(targetIp, key.remotePort, protectDatagramSocket, onData)
            RouteAction.RU_SINGLE -> NativeUdpConnection(
                association = nativeUdpAssociation(
                    relayHost = profile.entry.dataHost,
                    relayPort = profile.entry.dataPort,
                    token = profile.clientToken,
                    sessionId = entrySessionId
                ),
                flowId = udpFlowId(key),
                targetHost = targetIp,
                targetPort = key.remotePort,
                hopMode = "single",
                onResponse = onData
            )
            RouteAction.FOREIGN_DOUBLE -> NativeUdpConnection(
                association = nativeUdpAssociation(
                    relayHost = profile.entry.dataHost,
                    relayPort = profile.entry.dataPort,
                    token = profile.clientToken,
                    sessionId = entrySessionId
                ),
                flowId = udpFlowId(key),
                targetHost = targetIp,
                targetPort = key.remotePort,
                hopMode = "two-hop",
                onResponse = onData
            )
            RouteAction.FOREIGN_SINGLE -> {
                val sessionId = exitSessionId ?: throw IllegalStateException("Direct exit session is unavailable.")
                val exitToken = profile.exitClientToken ?: throw IllegalStateException("exit_client_token is missing.")
                NativeUdpConnection(
                    association = nativeUdpAssociation(
                        relayHost = profile.exit.dataHost,
                        relayPort = profile.exit.dataPort,
                        token = exitToken,
                        sessionId = sessionId
                    ),
                    flowId = udpFlowId(key),
                    targetHost = targetIp,
                    targetPort = key.remotePort,
                    hopMode = null,
                    onResponse = onData
                )
            }
        }
        // Started before being returned, so the first send in handleGenericUdpPacket has a running
        // connection.
        connection.start()
        return connection
    }

    private fun nativeUdpAssociation(
        relayHost: String,
        relayPort: Int,
        token: String,
        sessionId: String
    ): NativeUdpAssociation {
        val key = NativeUdpAssociationKey(relayHost, relayPort, token, sessionId)
        // An association is started once, when it is first created. Flows then share it, and only
        // stop closes it.
        return nativeUdpAssociations.getOrPut(key) {
            NativeUdpAssociation(relayHost, relayPort, token, sessionId, protectDatagramSocket).also { it.start() }
        }
    }

    private fun pruneUdpFlows() {
        val now = System.currentTimeMillis()
        // With the 120000 ms TTL, a flow last used 121 s ago is closed and removed.
        val stale = udpFlows.filterValues { now - it.lastSeen > UDP_FLOW_TTL_MS }
        stale.keys.forEach { udpFlows.remove(it)?.close() }
    }

    private fun udpSuppressionKey(targetIp: String, targetPort: Int, route: RouteAction): String {
        return "$route|$targetIp|$targetPort"
    }

    private fun isUdpSuppressed(key: String): Boolean {
        val until = suppressedUdp443[key] ?: return false
        if (until > System.currentTimeMillis()) return true
        // The two-argument remove deletes the entry only if it still holds this expired value, so
        // a newer expiry written by a probe thread survives.
        suppressedUdp443.remove(key, until)
        return false
    }

    private fun scheduleUdp443BlackholeProbe(
        key: FlowKey,
        suppressionKey: String,
        targetIp: String,
        route: RouteAction,
        originalPacket: Ipv4Packet
    ) {
        // A daemon thread sleeps 700 ms. If the flow still exists and has received no responses,
        // the target is refused for 120 s, the flow is closed, and the client gets ICMP quoting
        // the packet that created the flow. A flow that has already been removed or answered
        // leaves no trace.
        Thread {
            try {
                Thread.sleep(UDP_443_BLACKHOLE_TIMEOUT_MS)
                val flow = udpFlows[key] ?: return@Thread
                if (flow.responses.get() > 0) return@Thread
                suppressedUdp443[suppressionKey] = System.currentTimeMillis() + UDP_443_SUPPRESS_TTL_MS
                udpFlows.remove(key)?.close()
                MobileDiagnosticLog.warn(
                    "udp_443_blackhole target=$targetIp:${key.remotePort} " +
                        "route=$route no_response_ms=700 suppress_ms=120000"
                )
                sendIcmpPortUnreachable(originalPacket)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (exception: Exception) {
                MobileDiagnosticLog.warn("udp_443_blackhole_probe_failed ${exception.message ?: exception.javaClass.simpleName}")
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    /**
     * The route follows the queried domain, or the server IP when the query cannot be parsed.
     * DIRECT uses a plain socket, FOREIGN_SINGLE uses the exit stream, and the relay routes use an
     * entry relay stream.
     */
    private fun resolveDnsOverTcp(destinationIp: Int, payload: ByteArray): ByteArray {
        val domain = DnsParser.extractDomainFromQuery(payload)
        val route = if (domain != null) {
            RoutePolicy.determineRoute(domain, ipv4ToHost(destinationIp))
        } else {
            RoutePolicy.determineRoute(ipv4ToHost(destinationIp), ipv4ToHost(destinationIp))
        }
        if (route == RouteAction.DIRECT) {
            logDns("dns_route_direct domain=${domain ?: "-"} server=${ipv4ToHost(destinationIp)}")
            return resolveDnsOverDirectSocket(destinationIp, payload)
        }
        if (route == RouteAction.FOREIGN_SINGLE) {
            logDns("dns_route_exit domain=${domain ?: "-"} server=${ipv4ToHost(destinationIp)}")
            return resolveDnsOverExitSocket(destinationIp, payload)
        }
        logDns("dns_route_relay_stream domain=${domain ?: "-"} route=$route server=${ipv4ToHost(destinationIp)}")
        return resolveDnsOverRelaySocket(destinationIp, payload, route)
    }

    /**
     * Called only as the fallback when a relay stream has failed. One latch waits up to 5 s for
     * the stream to open, and the other up to 5 s for a full answer. The answer is complete when
     * the buffer holds the 2-byte prefix plus that length, or when the stream closes or fails. A
     * prefix of 0x01 0x2c (300) completes at 302 bytes.
     */
    private fun resolveDnsOverPacketTunnel(
        destinationIp: Int,
        payload: ByteArray,
        route: RouteAction
    ): ByteArray {
        val serverHost = ipv4ToHost(destinationIp)
        logDns("dns_route_packet_tunnel route=$route server=$serverHost")
        val tunnel = when (route) {
            RouteAction.DIRECT, RouteAction.FOREIGN_SINGLE -> null
            RouteAction.RU_SINGLE -> channelSingle ?: channelDouble
            RouteAction.FOREIGN_DOUBLE -> channelDouble
        } ?: throw IllegalStateException("DNS tunnel is not available.")

        val streamId = UUID.randomUUID().toString()
        val openLatch = CountDownLatch(1)
        val completeLatch = CountDownLatch(1)
        val responseBuffer = ByteArrayOutputStream()
        // Set on the listener's thread and read after the latch is awaited.
        var streamError: String? = null

        tunnel.openStream(
            streamId = streamId,
            targetHost = ipv4ToHost(destinationIp),
            targetPort = 53,
            listener = object : PacketTunnelStreamListener {
                override fun onOpened() {
                    openLatch.countDown()
                }

                override fun onData(payload: ByteArray) {
                    responseBuffer.write(payload)
                    val bytes = responseBuffer.toByteArray()
                    if (bytes.size >= 2) {
                        val dnsLength = ((bytes[0].toInt() and 0xff) shl 8) or (bytes[1].toInt() and 0xff)
                        if (bytes.size >= dnsLength + 2) {
                            completeLatch.countDown()
                        }
                    }
                }

                override fun onClosed() {
                    completeLatch.countDown()
                }

                override fun onError(message: String) {
                    streamError = message
                    completeLatch.countDown()
                }
            }
        )
        if (!openLatch.await(5, TimeUnit.SECONDS)) {
            tunnel.closeStream(streamId)
            throw IllegalStateException("DNS stream open timed out.")
        }
        // DNS over TCP frames each message with a 2-byte big-endian length.
        val framedPayload = ByteBuffer.allocate(payload.size + 2)
            .order(ByteOrder.BIG_ENDIAN)
            .putShort(payload.size.toShort())
            .put(payload)
            .array()
        tunnel.sendData(streamId, framedPayload)
        if (!completeLatch.await(5, TimeUnit.SECONDS)) {
            tunnel.closeStream(streamId)
            throw IllegalStateException("DNS response timed out.")
        }
        // The stream is closed before any error is raised, so it is released on every path after
        // the answer wait.
        tunnel.closeStream(streamId)
        streamError?.let { throw IllegalStateException(it) }
        val bytes = responseBuffer.toByteArray()
        if (bytes.size < 2) {
            throw IllegalStateException("DNS response is empty.")
        }
        val length = ((bytes[0].toInt() and 0xff) shl 8) or (bytes[1].toInt() and 0xff)
        if (bytes.size < length + 2) {
            throw IllegalStateException("DNS response is truncated.")
        }
        // Returns only the first framed message; extra buffered bytes are dropped.
        return bytes.copyOfRange(2, 2 + length)
    }

    private fun resolveDnsOverRelaySocket(
        destinationIp: Int,
        payload: ByteArray,
        route: RouteAction
    ): ByteArray {
        // DIRECT and FOREIGN_SINGLE throw before any socket exists. A failure inside
        // openRelayStream also propagates directly. Only failures after the socket is open fall
        // back to the packet tunnel.
        val mode = when (route) {
            RouteAction.DIRECT, RouteAction.FOREIGN_SINGLE -> throw IllegalStateException("Route $route does not use entry relay DNS.")
            RouteAction.RU_SINGLE -> "single"
            RouteAction.FOREIGN_DOUBLE -> "two-hop"
        }
        val socket = AndroidRelayTransport.openRelayStream(
            profile = profile,
            sessionId = entrySessionId,
            targetHost = ipv4ToHost(destinationIp),
            targetPort = 53,
            mode = mode,
            protectSocket = protectSocket
        )
        return try {
            socket.soTimeout = 5_000
            exchangeDnsOverTcp(socket, payload)
        } catch (exception: Exception) {
            MobileDiagnosticLog.warn("dns_relay_stream_failed route=$route error=${exception.message ?: exception.javaClass.simpleName}")
            resolveDnsOverPacketTunnel(destinationIp, payload, route)
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * The connect and each read time out after 5 s. The socket is closed on success and on
     * failure.
     */
    private fun resolveDnsOverDirectSocket(destinationIp: Int, payload: ByteArray): ByteArray {
        val socket = Socket()
        return try {
            protectSocket(socket)
            socket.soTimeout = 5_000
            socket.connect(InetSocketAddress(ipv4ToHost(destinationIp), 53), 5_000)
            exchangeDnsOverTcp(socket, payload)
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun resolveDnsOverExitSocket(destinationIp: Int, payload: ByteArray): ByteArray {
        // Without an exit session the lookup fails, and the caller answers with SERVFAIL.
        val sessionId = exitSessionId ?: throw IllegalStateException("Direct exit session is unavailable.")
        val socket = AndroidRelayTransport.openExitStream(
            profile = profile,
            sessionId = sessionId,
            targetHost = ipv4ToHost(destinationIp),
            targetPort = 53,
            protectSocket = protectSocket
        )
        return try {
            socket.soTimeout = 5_000
            exchangeDnsOverTcp(socket, payload)
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * Writes the framed query, then reads a 2-byte length and exactly that many bytes. A prefix of
     * 0x00 0x2d reads 45 bytes, and a zero prefix returns an empty array. A short stream makes
     * readFully throw.
     */
    private fun exchangeDnsOverTcp(socket: Socket, payload: ByteArray): ByteArray {
        val framedPayload = ByteBuffer.allocate(payload.size + 2)
            .order(ByteOrder.BIG_ENDIAN)
            .putShort(payload.size.toShort())
            .put(payload)
            .array()
        val output = socket.getOutputStream()
        output.write(framedPayload)
        output.flush()
        val input = socket.getInputStream()
        val lengthBytes = ByteArray(2)
        readFully(input, lengthBytes)
        val dnsLength = ((lengthBytes[0].toInt() and 0xff) shl 8) or (lengthBytes[1].toInt() and 0xff)
        val response = ByteArray(dnsLength)
        readFully(input, response)
        return response
    }

    private fun sendTcpPacket(
        sourceIp: Int,
        destinationIp: Int,
        sourcePort: Int,
        destinationPort: Int,
        sequenceNumber: Long,
        acknowledgmentNumber: Long,
        syn: Boolean = false,
        ack: Boolean = false,
        fin: Boolean = false,
        rst: Boolean = false,
        psh: Boolean = false,
        payload: ByteArray = ByteArray(0)
    ): Boolean {
        // Returns false when the TUN write fails; onData uses this to stop sending.
        val packet = buildTcpIpv4Packet(
            sourceIp = sourceIp,
            destinationIp = destinationIp,
            sourcePort = sourcePort,
            destinationPort = destinationPort,
            sequenceNumber = sequenceNumber,
            acknowledgmentNumber = acknowledgmentNumber,
            syn = syn,
            ack = ack,
            fin = fin,
            rst = rst,
            psh = psh,
            payload = payload
        )
        return try {
            // One lock on output keeps packets from different threads from interleaving inside the
            // descriptor.
            synchronized(output) {
                output.write(packet)
                output.flush()
            }
            true
        } catch (exception: Exception) {
            MobileDiagnosticLog.warn("tun_tcp_write_failed ${exception.message ?: exception.javaClass.simpleName}")
            false
        }
    }

    private fun sendUdpPacket(
        sourceIp: Int,
        destinationIp: Int,
        sourcePort: Int,
        destinationPort: Int,
        payload: ByteArray
    ) {
        val packet = buildUdpIpv4Packet(sourceIp, destinationIp, sourcePort, destinationPort, payload)
        // Write failures are logged and swallowed, so UDP and DNS replies are simply lost.
        try {
            synchronized(output) {
                output.write(packet)
                output.flush()
            }
        } catch (exception: Exception) {
            MobileDiagnosticLog.warn("tun_udp_write_failed ${exception.message ?: exception.javaClass.simpleName}")
        }
    }

    private fun sendTcpResetForSyn(ipv4: Ipv4Packet, tcp: TcpSegment) {
        // The RST+ACK uses seq 0 and acknowledges ISN+1, so it matches the SYN being refused.
        sendTcpPacket(
            sourceIp = ipv4.destinationIp,
            destinationIp = ipv4.sourceIp,
            sourcePort = tcp.destinationPort,
            destinationPort = tcp.sourcePort,
            sequenceNumber = 0L,
            acknowledgmentNumber = (tcp.sequenceNumber + 1L) and 0xffff_ffffL,
            ack = true,
            rst = true
        )
    }

    private fun sendIcmpPortUnreachable(original: Ipv4Packet) {
        val packet = buildIcmpDestinationUnreachablePacket(
            sourceIp = original.destinationIp,
            destinationIp = original.sourceIp,
            originalPacket = original
        )
        try {
            synchronized(output) {
                output.write(packet)
                output.flush()
            }
        } catch (exception: Exception) {
            MobileDiagnosticLog.warn("tun_icmp_write_failed ${exception.message ?: exception.javaClass.simpleName}")
        }
    }

    private fun logTcp(message: String) {
        // getAndDecrement returns the old value, so exactly the first 40 calls log.
        if (tcpLogBudget.getAndDecrement() > 0) {
            MobileDiagnosticLog.info(message)
        }
    }

    private fun logDns(message: String) {
        if (dnsLogBudget.getAndDecrement() > 0) {
            MobileDiagnosticLog.info(message)
        }
    }

    private fun logUdp(message: String) {
        if (udpLogBudget.getAndDecrement() > 0) {
            MobileDiagnosticLog.info(message)
        }
    }

    /**
     * start is empty because handleTcpPacket calls channel.openStream itself right after building
     * this connection.
     */
    private class PacketTunnelStreamConnection(
        private val channel: PacketTunnelChannel,
        private val streamId: String
    ) : TcpConnection() {
        override fun start() {}
        override fun sendData(payload: ByteArray) {
            channel.sendData(streamId, payload)
        }
        override fun closeStream() {
            channel.closeStream(streamId)
        }
    }

    private class DirectStreamConnection(
        val targetHost: String,
        val targetPort: Int,
        val protectSocket: (Socket) -> Unit,
        val listener: PacketTunnelStreamListener
    ) : TcpConnection() {
        private var socket: Socket? = null

        /**
         * Each connection runs on its own thread with a 5 s connect timeout and reads with no
         * timeout. The socket field is set only after connect, so sendData before then writes
         * nothing. End-of-stream calls onClosed and any exception calls onError. closeStream
         * closes the whole socket, so a blocked read then throws and reports onError.
         */
        override fun start() {
            Thread {
                val s = Socket()
                try {
                    protectSocket(s)
                    s.connect(InetSocketAddress(targetHost, targetPort), 5_000)
                    s.soTimeout = 0
                    socket = s
                    listener.onOpened()
                    val input = s.getInputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        listener.onData(buffer.copyOf(read))
                    }
                    listener.onClosed()
                } catch (e: Exception) {
                    listener.onError(e.message ?: "Direct connection failed")
                } finally {
                    runCatching { s.close() }
                }
            }.start()
        }

        /**
         * Runs on the caller's thread, normally tunLoop, and can block it while the socket write
         * is pending.
         */
        override fun sendData(payload: ByteArray) {
            socket?.getOutputStream()?.apply {
                write(payload)
                flush()
            }
        }

        override fun closeStream() {
            socket?.close()
        }
    }

    private class ExitDirectStreamConnection(
        val profile: ImportedConnectionProfile,
        val exitSessionId: String,
        val targetHost: String,
        val targetPort: Int,
        val protectSocket: (Socket) -> Unit,
        val listener: PacketTunnelStreamListener
    ) : TcpConnection() {
        private var socket: Socket? = null

        /**
         * Opening the exit stream happens on the new thread, so its failures also reach the
         * listener as onError.
         */
        override fun start() {
            Thread {
                try {
                    val s = AndroidRelayTransport.openExitStream(
                        profile = profile,
                        sessionId = exitSessionId,
                        targetHost = targetHost,
                        targetPort = targetPort,
                        protectSocket = protectSocket
                    )
                    s.soTimeout = 0
                    socket = s
                    listener.onOpened()
                    val input = s.getInputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        listener.onData(buffer.copyOf(read))
                    }
                    listener.onClosed()
                } catch (e: Exception) {
                    listener.onError(e.message ?: "Direct exit connection failed")
                } finally {
                    runCatching { socket?.close() }
                }
            }.start()
        }

        override fun sendData(payload: ByteArray) {
            socket?.getOutputStream()?.apply {
                write(payload)
                flush()
            }
        }

        override fun closeStream() {
            socket?.close()
        }
    }
}

/**
 * 853 is the DNS-over-TLS port. 1200-byte segments give 1240-byte packets with the 40-byte
 * headers. The UDP TTL and the 120000 ms suppression match the durations in the probe's log text.
 */
private const val DNS_OVER_TLS_PORT = 853
private const val TCP_PAYLOAD_MSS = 1200
private const val UDP_FLOW_TTL_MS = 120_000L
private const val UDP_443_BLACKHOLE_TIMEOUT_MS = 700L
private const val UDP_443_SUPPRESS_TTL_MS = 120_000L

/**
 * Uses the raw Int forms of the addresses, so an address with a first octet of 128 or more appears
 * as a negative number.
 */
internal fun udpFlowId(key: FlowKey): String =
    "${key.clientIp}:${key.clientPort}-${key.remoteIp}:${key.remotePort}"

/**
 * Needs at least 20 bytes, version 4, and a header that fits. First byte 0x45 means version 4 with
 * IHL 5, a 20-byte header. The total-length field is not read, so the payload runs to the end of
 * the array.
 */
internal fun parseIpv4Packet(packet: ByteArray): Ipv4Packet? {
    if (packet.size < 20) {
        return null
    }
    val version = packet[0].toInt() ushr 4 and 0xF
    if (version != 4) {
        return null
    }
    val ihlBytes = (packet[0].toInt() and 0xF) * 4
    if (packet.size < ihlBytes) {
        return null
    }
    return Ipv4Packet(
        raw = packet,
        sourceIp = ByteBuffer.wrap(packet, 12, 4).order(BIG_ENDIAN).int,
        destinationIp = ByteBuffer.wrap(packet, 16, 4).order(BIG_ENDIAN).int,
        protocol = packet[9].toInt() and 0xFF,
        headerLength = ihlBytes,
        payloadOffset = ihlBytes,
    )
}

/**
 * The data offset is the upper nibble times 4: 0x50 gives 20 bytes and 0x80 gives 32 with options.
 * Flag bits are FIN 0x01, SYN 0x02, RST 0x04 and ACK 0x10. The payload runs from the end of the
 * header to the end of the array.
 */
internal fun parseTcpSegment(packet: Ipv4Packet): TcpSegment? {
    if (packet.raw.size < packet.payloadOffset + 20) {
        return null
    }
    val start = packet.payloadOffset
    val sourcePort = readUnsignedShort(packet.raw, start)
    val destinationPort = readUnsignedShort(packet.raw, start + 2)
    val sequenceNumber = readUnsignedInt(packet.raw, start + 4)
    val acknowledgmentNumber = readUnsignedInt(packet.raw, start + 8)
    val dataOffset = ((packet.raw[start + 12].toInt() ushr 4) and 0xF) * 4
    val flags = packet.raw[start + 13].toInt()
    val payloadOffset = packet.payloadOffset + dataOffset
    if (packet.raw.size < payloadOffset) {
        return null
    }
    return TcpSegment(
        sourcePort = sourcePort,
        destinationPort = destinationPort,
        sequenceNumber = sequenceNumber,
        acknowledgmentNumber = acknowledgmentNumber,
        isSyn = (flags and 0x02) != 0,
        isAck = (flags and 0x10) != 0,
        isFin = (flags and 0x01) != 0,
        isRst = (flags and 0x04) != 0,
        payload = packet.raw.copyOfRange(payloadOffset, packet.raw.size),
    )
}

/**
 * The length field includes the 8-byte header, so length 40 gives a 32-byte payload. A length
 * below 8 yields an empty payload, and bytes beyond the length are ignored. The checksum field is
 * skipped unread.
 */
internal fun parseUdpDatagram(packet: Ipv4Packet): UdpDatagram? {
    if (packet.raw.size < packet.payloadOffset + 8) {
        return null
    }
    val buffer = ByteBuffer.wrap(packet.raw, packet.payloadOffset, packet.raw.size - packet.payloadOffset).order(BIG_ENDIAN)
    val sourcePort = buffer.short.toInt() and 0xFFFF
    val destinationPort = buffer.short.toInt() and 0xFFFF
    val length = buffer.short.toInt() and 0xFFFF
    buffer.short
    val payloadLength = (length - 8).coerceAtLeast(0)
    if (packet.raw.size < packet.payloadOffset + 8 + payloadLength) {
        return null
    }
    return UdpDatagram(
        sourcePort = sourcePort,
        destinationPort = destinationPort,
        payload = packet.raw.copyOfRange(packet.payloadOffset + 8, packet.payloadOffset + 8 + payloadLength),
    )
}

/**
 * Fixed 20-byte IP and 20-byte TCP headers without options: TTL 64, ID and fragment fields zero,
 * window 65535. The IP checksum is computed after its field has been written as zero.
 */
internal fun buildTcpIpv4Packet(
    sourceIp: Int,
    destinationIp: Int,
    sourcePort: Int,
    destinationPort: Int,
    sequenceNumber: Long,
    acknowledgmentNumber: Long,
    syn: Boolean,
    ack: Boolean,
    fin: Boolean,
    rst: Boolean,
    psh: Boolean,
    payload: ByteArray,
): ByteArray {
    val totalLength = 20 + 20 + payload.size
    val packet = ByteArray(totalLength)
    val buffer = ByteBuffer.wrap(packet).order(BIG_ENDIAN)
    buffer.put(0x45.toByte())
    buffer.put(0)
    buffer.putShort(totalLength.toShort())
    buffer.putShort(0)
    buffer.putShort(0)
    buffer.put(64)
    buffer.put(6)
    buffer.putShort(0)
    buffer.putInt(sourceIp)
    buffer.putInt(destinationIp)
    buffer.putShort(10, checksum(packet, 0, 20).toShort())

    buffer.position(20)
    buffer.putShort(sourcePort.toShort())
    buffer.putShort(destinationPort.toShort())
    // toInt keeps the low 32 bits, so values up to 0xffffffff round-trip.
    buffer.putInt(sequenceNumber.toInt())
    buffer.putInt(acknowledgmentNumber.toInt())
    buffer.put((5 shl 4).toByte())
    var flags = 0
    if (syn) flags = flags or 0x02
    if (fin) flags = flags or 0x01
    if (rst) flags = flags or 0x04
    if (psh) flags = flags or 0x08
    if (ack) flags = flags or 0x10
    buffer.put(flags.toByte())
    buffer.putShort(65535.toShort())
    buffer.putShort(0)
    buffer.putShort(0)
    buffer.put(payload)
    val tcpChecksum = transportChecksum(
        sourceIp = sourceIp,
        destinationIp = destinationIp,
        protocol = 6,
        packet = packet,
        offset = 20,
        length = 20 + payload.size,
    )
    // Offset 36 is the TCP checksum field: 20 bytes of IP header plus 16. It was zero while the
    // sum was computed.
    buffer.putShort(36, tcpChecksum.toShort())
    return packet
}

internal fun buildUdpIpv4Packet(
    sourceIp: Int,
    destinationIp: Int,
    sourcePort: Int,
    destinationPort: Int,
    payload: ByteArray,
): ByteArray {
    val totalLength = 20 + 8 + payload.size
    val packet = ByteArray(totalLength)
    val buffer = ByteBuffer.wrap(packet).order(BIG_ENDIAN)
    buffer.put(0x45.toByte())
    buffer.put(0)
    buffer.putShort(totalLength.toShort())
    buffer.putShort(0)
    buffer.putShort(0)
    buffer.put(64)
    buffer.put(17)
    buffer.putShort(0)
    buffer.putInt(sourceIp)
    buffer.putInt(destinationIp)
    buffer.putShort(10, checksum(packet, 0, 20).toShort())

    buffer.position(20)
    buffer.putShort(sourcePort.toShort())
    buffer.putShort(destinationPort.toShort())
    buffer.putShort((8 + payload.size).toShort())
    // A zero UDP checksum tells the IPv4 receiver that none was computed.
    buffer.putShort(0)
    buffer.put(payload)

    return packet
}

internal fun buildIcmpDestinationUnreachablePacket(
    sourceIp: Int,
    destinationIp: Int,
    originalPacket: Ipv4Packet,
): ByteArray {
    // Quotes the original IP header plus its first 8 payload bytes, which hold the UDP header. A
    // 20-byte header gives a 28-byte quote and a 56-byte packet.
    val originalQuoteLength = minOf(originalPacket.raw.size, originalPacket.headerLength + 8)
    val totalLength = 20 + 8 + originalQuoteLength
    val packet = ByteArray(totalLength)
    val buffer = ByteBuffer.wrap(packet).order(BIG_ENDIAN)
    buffer.put(0x45.toByte())
    buffer.put(0)
    buffer.putShort(totalLength.toShort())
    buffer.putShort(0)
    buffer.putShort(0)
    buffer.put(64)
    buffer.put(1)
    buffer.putShort(0)
    buffer.putInt(sourceIp)
    buffer.putInt(destinationIp)
    buffer.putShort(10, checksum(packet, 0, 20).toShort())

    buffer.position(20)
    // Type 3, code 3 is destination unreachable, port unreachable; the next four bytes are unused
    // and left zero.
    buffer.put(3)
    buffer.put(3)
    buffer.putShort(0)
    buffer.putInt(0)
    buffer.put(originalPacket.raw, 0, originalQuoteLength)
    // Offset 22 is the ICMP checksum field. The ICMP checksum covers the ICMP header and the
    // quote, not the IP header.
    buffer.putShort(22, checksum(packet, 20, 8 + originalQuoteLength).toShort())
    return packet
}

// One's-complement sum over 16-bit big-endian words, folded and inverted.
private fun checksum(buffer: ByteArray, offset: Int, length: Int): Int {
    var sum = 0L
    var index = offset
    // An odd final byte is added as the high byte of a word padded with zero.
    while (index + 1 < offset + length) {
        sum += (((buffer[index].toInt() and 0xFF) shl 8) or (buffer[index + 1].toInt() and 0xFF)).toLong()
        index += 2
    }
    if (index < offset + length) {
        sum += ((buffer[index].toInt() and 0xFF) shl 8).toLong()
    }
    // Carries are folded back in until the sum fits 16 bits. For example, 0x1FFFE folds to 0xFFFF,
    // which inverts to 0.
    while (sum ushr 16 != 0L) {
        sum = (sum and 0xFFFF) + (sum ushr 16)
    }
    return (sum.inv() and 0xFFFF).toInt()
}

// Checksum over the IPv4 pseudo-header followed by the transport segment.
private fun transportChecksum(
    sourceIp: Int,
    destinationIp: Int,
    protocol: Int,
    packet: ByteArray,
    offset: Int,
    length: Int,
): Int {
    // The 12-byte pseudo-header holds source, destination, a zero byte, the protocol and the
    // segment length. A TCP segment with 100 payload bytes has length 120.
    val pseudo = ByteBuffer.allocate(12 + length).order(BIG_ENDIAN)
    pseudo.putInt(sourceIp)
    pseudo.putInt(destinationIp)
    pseudo.put(0)
    pseudo.put(protocol.toByte())
    pseudo.putShort(length.toShort())
    pseudo.put(packet, offset, length)
    return checksum(pseudo.array(), 0, pseudo.capacity())
}

@Throws(UnknownHostException::class)
internal fun ipv4ToHost(value: Int): String =
    InetAddress.getByAddress(ByteBuffer.allocate(4).order(BIG_ENDIAN).putInt(value).array()).hostAddress
        ?: "0.0.0.0"

/**
 * Collects bytes up to '\n' and drops every '\r', decoding as UTF-8. At end of stream it returns
 * the partial line, or null if nothing was read.
 */
@Throws(IOException::class)
internal fun readLine(input: InputStream): String? {
    val output = ByteArrayOutputStream()
    while (true) {
        val next = input.read()
        if (next < 0) {
            if (output.size() == 0) {
                return null
            }
            return output.toString(Charsets.UTF_8.name())
        }
        when (next) {
            '\n'.code -> return output.toString(Charsets.UTF_8.name())
            '\r'.code -> continue
            else -> output.write(next)
        }
    }
}

@Throws(IOException::class)
internal fun readFully(input: InputStream, buffer: ByteArray) {
    var written = 0
    while (written < buffer.size) {
        val read = input.read(buffer, written, buffer.size - written)
        if (read < 0) {
            throw IOException("Stream closed while reading ${buffer.size} bytes.")
        }
        written += read
    }
}

private fun readUnsignedShort(buffer: ByteArray, offset: Int): Int =
    ((buffer[offset].toInt() and 0xFF) shl 8) or (buffer[offset + 1].toInt() and 0xFF)

/**
 * The Long result holds the full unsigned 32-bit value, such as 0xFFFFFFFF = 4294967295, which TCP
 * sequence arithmetic needs.
 */
private fun readUnsignedInt(buffer: ByteArray, offset: Int): Long =
    (((buffer[offset].toLong() and 0xFF) shl 24) or
        ((buffer[offset + 1].toLong() and 0xFF) shl 16) or
        ((buffer[offset + 2].toLong() and 0xFF) shl 8) or
        (buffer[offset + 3].toLong() and 0xFF)) and 0xFFFF_FFFFL
