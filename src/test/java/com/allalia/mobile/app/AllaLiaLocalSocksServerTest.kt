/*
 * Runs AllaLiaLocalSocksServer on loopback with a DIRECT route and checks SOCKS5 CONNECT and UDP
 * ASSOCIATE against local echo peers. The socks helper does the handshake and the request, and
 * each test then exchanges bytes with an echo socket served by a daemon thread. Every socket a
 * test opens passes through track, so tearDown closes it before it stops the server.
 */
package com.allalia.mobile.app

import com.allalia.mobile.ConnectionCodeParser
import com.allalia.mobile.TestCodes
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AllaLiaLocalSocksServerTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * The profile comes from the default TestCodes payload; both protect callbacks do nothing
     * here.
     */
    private val server = AllaLiaLocalSocksServer(
        name = "test",
        route = RouteAction.DIRECT,
        profile = ConnectionCodeParser.parseAndroidProfile(TestCodes.encode(TestCodes.payload())),
        entrySessionId = "entry-session",
        exitSessionId = null,
        protectSocket = {},
        protectDatagramSocket = {},
    )
    private val closeables = mutableListOf<AutoCloseable>()

    @After
    fun tearDown() {
        // runCatching keeps one failing close from skipping the rest or the server stop.
        closeables.forEach { runCatching { it.close() } }
        server.stop()
    }

    /**
     * Returns the same object, so a constructor call can be wrapped inline.
     */
    private fun <T : AutoCloseable> track(closeable: T): T = closeable.also { closeables += it }

    /** Opens a SOCKS5 connection, checks the no-auth greeting and sends [command] for [port] on 127.0.0.1; returns the reply. */
    private fun socks(command: Int, port: Int): Pair<Socket, ByteArray> {
        // server.start() supplies the listening port the client connects to.
        val client = track(Socket(loopback, server.start()))
        // The timeout turns a missing reply into a failed read instead of a hang.
        client.soTimeout = 5_000
        val input = DataInputStream(client.getInputStream())
        // Greeting: version 5, one method offered, method 0 (no authentication).
        client.getOutputStream().write(byteArrayOf(5, 1, 0))
        assertArrayEquals(byteArrayOf(5, 0), ByteArray(2).also { input.readFully(it) })
        client.getOutputStream().write(byteArrayOf(5, command.toByte(), 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
        // An IPv4 reply is 10 bytes: version, status, reserved, address type, four address bytes,
        // two port bytes.
        return client to ByteArray(10).also { input.readFully(it) }
    }

    @Test
    fun connectThroughDirectRouteCarriesBytesBothWays() {
        val echo = track(ServerSocket(0, 1, loopback))
        Thread {
            // Echoes until the peer closes; runCatching keeps a socket closed at teardown from
            // throwing out of the thread.
            runCatching { echo.accept().use { peer -> peer.getInputStream().copyTo(peer.getOutputStream()) } }
        }.apply { isDaemon = true }.start()

        // Command 1 is CONNECT.
        val (client, reply) = socks(command = 1, port = echo.localPort)
        // Version 5, status 0 (success), reserved, IPv4; the bound address and port are not
        // checked.
        assertArrayEquals(byteArrayOf(5, 0, 0, 1), reply.copyOf(4))

        client.getOutputStream().write("ping through socks".toByteArray())
        // 18 is the byte length of the message, so readFully returns exactly the echo.
        val echoed = ByteArray(18).also { DataInputStream(client.getInputStream()).readFully(it) }
        assertEquals("ping through socks", String(echoed))
    }

    @Test
    fun udpAssociateRepliesWithUsablePortAndRelaysDatagrams() {
        val echo = track(DatagramSocket(0, loopback))
        Thread {
            runCatching {
                val packet = DatagramPacket(ByteArray(1500), 1500)
                echo.receive(packet)
                // Sends the datagram back to whatever address it came from.
                echo.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
            }
        }.apply { isDaemon = true }.start()

        // Command 3 is UDP ASSOCIATE.
        val (_, reply) = socks(command = 3, port = 0)
        assertArrayEquals(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1), reply.copyOf(8))
        // The last two bytes are the relay's UDP port. Masking with 0xff stops sign extension:
        // bytes 0x1B and 0xA5 give 27*256+165 = 7077, not a negative number.
        val udpPort = ((reply[8].toInt() and 0xff) shl 8) or (reply[9].toInt() and 0xff)

        val client = track(DatagramSocket(0, loopback)).apply { soTimeout = 5_000 }
        // UDP request header: two reserved zero bytes, fragment 0, address type 1, the echo's
        // address and port; the payload follows.
        val header = byteArrayOf(0, 0, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte())
        val datagram = header + "udp hello".toByteArray()
        client.send(DatagramPacket(datagram, datagram.size, loopback, udpPort))

        val answer = DatagramPacket(ByteArray(1500), 1500).also { client.receive(it) }
        // The whole datagram comes back, header included, so the reply's header must name the echo
        // as the source.
        assertArrayEquals(datagram, answer.data.copyOf(answer.length))
    }
}
