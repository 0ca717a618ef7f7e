/*
 * Drives PacketTunnelChannel in non-WS mode over a loopback socket pair, with the test holding the
 * server-side peer. The test writes newline-separated JSON lines from the peer to the channel's
 * reader. Listener callbacks are turned into strings on a queue and polled with a five-second
 * timeout. This checks both which events the reader reports and their order.
 */
package com.allalia.mobile.app

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The channel's reader against a peer on a loopback socket. */
@RunWith(RobolectricTestRunner::class)
class PacketTunnelChannelTest {
    @Test
    fun badLinesAreSkippedOrFailTheirStreamAndAnEndedTunnelFailsOpenStreams() {
        // The channel's socket connects before accept is called, which a backlog of 1 covers.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val channel = PacketTunnelChannel(Socket(server.inetAddress, server.localPort), wsMode = false)
            val peer = server.accept()
            val events = LinkedBlockingQueue<String>()
            fun listener(id: String) = object : PacketTunnelStreamListener {
                override fun onOpened() { events += "$id opened" }
                override fun onData(payload: ByteArray) { events += "$id data ${String(payload)}" }
                override fun onError(message: String) { events += "$id error" }
                override fun onClosed() { events += "$id closed" }
            }
            channel.start()
            channel.openStream("a", "target", 80, listener("a"))
            channel.openStream("b", "target", 80, listener("b"))

            // The non-JSON line produces no event. The tcp_data line for b carries no payload and
            // fails stream b. Only then does a's payload arrive at a's onData, so the reader keeps
            // going after both bad lines.
            peer.getOutputStream().write(
                ("not json\n" +
                    """{"type":"tcp_data","stream_id":"b"}""" + "\n" +
                    """{"type":"tcp_data","stream_id":"a","payload":"aGk="}""" + "\n").toByteArray(),
            )
            assertEquals("b error", events.poll(5, TimeUnit.SECONDS))
            assertEquals("a data hi", events.poll(5, TimeUnit.SECONDS))

            peer.close()
            // Closing the peer ends the channel's input, and stream a, still open, is failed
            // through onError.
            assertEquals("a error", events.poll(5, TimeUnit.SECONDS))
            channel.close()
        }
    }
}
