/*
 * Carries many TCP streams over one socket as newline-terminated JSON messages, each wrapped in a
 * WebSocket frame when wsMode is set. start() runs one background reader that sends each incoming
 * message to the listener registered under its stream_id. openStream, sendData and closeStream
 * write their messages on the caller's thread. The listeners map is shared between both sides; a
 * listener is removed when its stream errors or closes, so each registration gets at most one end
 * callback.
 */
package com.allalia.mobile.app

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Only the socket's two streams are kept, so closing them in close() is what ends the reader.
 */
internal class PacketTunnelChannel(
    socket: Socket,
    private val wsMode: Boolean,
) {
    /**
     * Only close() clears this, which lets the reader tell a deliberate shutdown from a lost
     * tunnel.
     */
    private val running = AtomicBoolean(true)
    private val input = socket.getInputStream()
    private val output = socket.getOutputStream()
    private val listeners = ConcurrentHashMap<String, PacketTunnelStreamListener>()
    /**
     * One thread, so callbacks for all streams run in the order their messages arrived.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun start() {
        executor.execute {
            while (running.get()) {
                val line = try {
                    (if (wsMode) wsReadLine(input) else readLine(input)) ?: break
                } catch (_: Exception) {
                    // End of stream or any read failure ends the reader; open streams fail below.
                    break
                }
                // With wsMode, a frame whose text is empty after trimming also ends up here.
                if (line.isBlank()) continue
                // A line that is not JSON is skipped.
                val message = try { JSONObject(line) } catch (_: Exception) { continue }
                // optString gives an empty string when stream_id is missing, so such messages
                // match no registered stream.
                val streamId = message.optString("stream_id")
                // Any other type, or none, is ignored.
                when (message.optString("type")) {
                    "tcp_opened" -> listeners[streamId]?.onOpened()
                    "tcp_data" -> {
                        // A missing or invalid payload fails its stream, whose bytes are lost.
                        val data = try {
                            Base64.decode(message.getString("payload"), Base64.DEFAULT)
                        } catch (error: Exception) {
                            listeners.remove(streamId)?.onError(error.message ?: "invalid tcp_data payload")
                            continue
                        }
                        // Data for a stream with no listener, such as one already closed, is
                        // dropped.
                        listeners[streamId]?.onData(data)
                    }
                    "tcp_error" -> {
                        listeners.remove(streamId)?.onError(
                            message.optString("error", "stream error"),
                        )
                    }
                    "tcp_closed" -> {
                        listeners.remove(streamId)?.onClosed()
                    }
                }
            }
            // The tunnel ended without close(): every stream still open gets onError.
            if (running.get()) {
                // ConcurrentHashMap lets keys be removed while iterating, and remove() ensures a
                // listener gets only one error.
                listeners.keys.forEach { listeners.remove(it)?.onError("packet tunnel closed") }
            }
        }
    }

    fun openStream(streamId: String, targetHost: String, targetPort: Int, listener: PacketTunnelStreamListener) {
        // Registered before tcp_open is sent, so a fast tcp_opened reply already finds its
        // listener.
        listeners[streamId] = listener
        try {
            sendJson(
                JSONObject()
                    .put("type", "tcp_open")
                    .put("stream_id", streamId)
                    .put("target_host", targetHost)
                    .put("target_port", targetPort),
            )
        } catch (error: Exception) {
            listeners.remove(streamId)
            listener.onError(error.message ?: "packet tunnel is closed")
        }
    }

    fun sendData(streamId: String, payload: ByteArray) {
        try {
            sendJson(
                JSONObject()
                    .put("type", "tcp_data")
                    .put("stream_id", streamId)
                    .put("payload", Base64.encodeToString(payload, Base64.NO_WRAP)),
            )
        } catch (error: Exception) {
            // A failed write ends the stream, and its listener is removed so later messages are
            // not delivered.
            listeners.remove(streamId)?.onError(error.message ?: "packet tunnel is closed")
        }
    }

    fun closeStream(streamId: String) {
        // Write failures are ignored: the stream is dropped locally either way, and its listener
        // gets no callback.
        runCatching {
            sendJson(
                JSONObject()
                    .put("type", "tcp_close")
                    .put("stream_id", streamId),
            )
        }
        listeners.remove(streamId)
    }

    fun close() {
        // Cleared first, so the reader, woken by the closed input, skips the "packet tunnel
        // closed" errors.
        running.set(false)
        runCatching { input.close() }
        runCatching { output.close() }
        executor.shutdownNow()
        // Listeners still open at this point get no callback.
        listeners.clear()
    }

    private fun sendJson(message: JSONObject) {
        val bytes = (message.toString() + "\n").toByteArray(Charsets.UTF_8)
        // Holding the output lock keeps frames from concurrent senders from interleaving.
        synchronized(output) {
            if (wsMode) {
                // A new random 4-byte mask for each frame, as RFC 6455 requires of client frames.
                val mask = ByteArray(4).also { SecureRandom().nextBytes(it) }
                // Byte i is XORed with mask[i % 4], so bytes 0 and 4 use the same mask byte.
                val masked = ByteArray(bytes.size) { i -> (bytes[i].toInt() xor mask[i % 4].toInt()).toByte() }
                output.write(wsHeader(masked.size.toLong(), masked = true))
                output.write(mask)
                output.write(masked)
            } else {
                output.write(bytes)
            }
            output.flush()
        }
    }

    /**
     * read() may return fewer bytes than asked for, so this loops until buf is full or end of
     * stream.
     */
    private fun readFully(input: InputStream, buf: ByteArray) {
        var offset = 0
        while (offset < buf.size) {
            val read = input.read(buf, offset, buf.size - offset)
            if (read < 0) {
                throw IOException("Stream closed while reading ${buf.size} bytes (got $offset).")
            }
            offset += read
        }
    }

    /**
     * The output grows as bytes arrive, in chunks of at most 8192, rather than allocating the
     * declared size up front; for size 0 the loop is skipped and an empty array is returned.
     */
    private fun readPayload(input: InputStream, size: Int): ByteArray {
        val out = ByteArrayOutputStream(minOf(size, 8192))
        val chunk = ByteArray(minOf(size, 8192))
        var remaining = size
        while (remaining > 0) {
            val read = input.read(chunk, 0, minOf(remaining, chunk.size))
            if (read < 0) {
                throw IOException("Stream closed while reading $size bytes (got ${size - remaining}).")
            }
            out.write(chunk, 0, read)
            remaining -= read
        }
        return out.toByteArray()
    }

    /** Reads WebSocket frames until a data frame arrives; returns null on end of stream or a close frame. */
    private fun wsReadLine(input: InputStream): String? {
        while (true) {
            val first = input.read()
            val second = input.read()
            if (first < 0 || second < 0) return null
            val opcode = first and 0x0f
            val isMasked = (second and 0x80) != 0
            // Values 126 and 127 mean the real length follows in 2 or 8 bytes.
            var length = (second and 0x7f).toLong()
            if (length == 126L) {
                val extended = ByteArray(2)
                readFully(input, extended)
                // Big-endian: bytes 0x01 0x00 give 256.
                length = (((extended[0].toInt() and 0xff) shl 8) or (extended[1].toInt() and 0xff)).toLong()
            } else if (length == 127L) {
                val extended = ByteArray(8)
                readFully(input, extended)
                // Signed big-endian, so a length with the top bit set comes out negative and is
                // rejected below.
                length = ByteBuffer.wrap(extended).long
            }
            if (length < 0L || length > Int.MAX_VALUE.toLong()) {
                throw IOException("Invalid WebSocket frame length: $length")
            }
            val mask = if (isMasked) ByteArray(4).also { readFully(input, it) } else null
            val size = length.toInt()
            val data = readPayload(input, size)
            if (mask != null) {
                for (i in 0 until size) {
                    data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
                }
            }
            when (opcode) {
                // Opcode 8 is a close frame; 9 and 10 (ping, pong) are skipped without a reply.
                8 -> return null
                9, 10 -> continue
                else -> return String(data, Charsets.UTF_8).trimEnd('\n', '\r')
            }
        }
    }

    /** Builds a final binary WebSocket frame header for a payload of [payloadLen] bytes. */
    private fun wsHeader(payloadLen: Long, masked: Boolean): ByteArray {
        val maskBit = if (masked) 0x80 else 0
        // For 100 masked bytes the header is 0x82, 0xE4.
        if (payloadLen < 126L) {
            return byteArrayOf(0x82.toByte(), (payloadLen.toInt() or maskBit).toByte())
        }
        // For 300 bytes the header is 0x82, then 0x7E or 0xFE, then 0x01 0x2C.
        if (payloadLen < 65536L) {
            return byteArrayOf(
                0x82.toByte(),
                (maskBit or 0x7e).toByte(),
                (payloadLen shr 8).toByte(),
                payloadLen.toByte(),
            )
        }
        // Two header bytes plus an 8-byte big-endian length.
        val buffer = ByteBuffer.allocate(10)
        buffer.put(0x82.toByte())
        buffer.put((maskBit or 0x7f).toByte())
        buffer.putLong(payloadLen)
        return buffer.array()
    }
}
