package com.allalia.mobile.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder.BIG_ENDIAN
import kotlin.text.Charsets

private const val DNS_OVER_TLS_PORT = 853
private const val TCP_PAYLOAD_MSS = 1200
private const val UDP_FLOW_TTL_MS = 120_000L
private const val UDP_443_BLACKHOLE_TIMEOUT_MS = 700L
private const val UDP_443_SUPPRESS_TTL_MS = 120_000L

/**
 * Joins client and remote address and port, so two flows differing in any one of the four get
 * different ids.
 */
internal fun udpFlowId(key: FlowKey): String =
    "${key.clientIp}:${key.clientPort}-${key.remoteIp}:${key.remotePort}"

/**
 * Returns null for anything shorter than a minimal header or not version 4; payloadOffset equals
 * the header length, options included.
 */
internal fun parseIpv4Packet(packet: ByteArray): Ipv4Packet? {
    if (packet.size < 20) {
        return null
    }
    val version = packet[0].toInt() ushr 4 and 0xF
    if (version != 4) {
        return null
    }
    // IHL counts 32-bit words, so a value of 5 means 20 bytes.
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

internal fun parseTcpSegment(packet: Ipv4Packet): TcpSegment? {
    if (packet.raw.size < packet.payloadOffset + 20) {
        return null
    }
    val start = packet.payloadOffset
    val sourcePort = readUnsignedShort(packet.raw, start)
    val destinationPort = readUnsignedShort(packet.raw, start + 2)
    val sequenceNumber = readUnsignedInt(packet.raw, start + 4)
    val acknowledgmentNumber = readUnsignedInt(packet.raw, start + 8)
    // Data offset is also in 32-bit words; 5 means a 20-byte header with no options.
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
        syn = (flags and 0x02) != 0,
        ack = (flags and 0x10) != 0,
        fin = (flags and 0x01) != 0,
        rst = (flags and 0x04) != 0,
        payload = packet.raw.copyOfRange(payloadOffset, packet.raw.size),
    )
}

internal fun parseUdpDatagram(packet: Ipv4Packet): UdpDatagram? {
    if (packet.raw.size < packet.payloadOffset + 8) {
        return null
    }
    val buffer = ByteBuffer.wrap(packet.raw, packet.payloadOffset, packet.raw.size - packet.payloadOffset).order(BIG_ENDIAN)
    val sourcePort = buffer.short.toInt() and 0xFFFF
    val destinationPort = buffer.short.toInt() and 0xFFFF
    val length = buffer.short.toInt() and 0xFFFF
    // The checksum field is read only to skip it; it is never verified.
    buffer.short
    // Length counts the 8-byte header, so 108 gives 100 payload bytes; values under 8 give an
    // empty payload.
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
    // No IP or TCP options, so 40 header bytes; a 100-byte payload gives 140.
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
    // Header checksum is computed only after every header field is written, with its own field
    // still zero.
    buffer.putShort(10, checksum(packet, 0, 20).toShort())

    buffer.position(20)
    buffer.putShort(sourcePort.toShort())
    buffer.putShort(destinationPort.toShort())
    // Only the low 32 bits of the sequence and acknowledgment numbers are kept.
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
    // Advertises the largest window possible without window scaling.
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
    // Offset 36 is the checksum field: 20 IP bytes plus 16 into the TCP header.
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
    // A zero UDP checksum means no checksum in IPv4.
    buffer.putShort(0)
    buffer.put(payload)

    return packet
}

internal fun buildIcmpDestinationUnreachablePacket(
    sourceIp: Int,
    destinationIp: Int,
    originalPacket: Ipv4Packet,
): ByteArray {
    // Quotes the original IP header plus its first 8 payload bytes, less if the packet is shorter.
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
    // Type 3, code 3: destination unreachable, port unreachable.
    buffer.put(3)
    buffer.put(3)
    buffer.putShort(0)
    buffer.putInt(0)
    buffer.put(originalPacket.raw, 0, originalQuoteLength)
    // The ICMP checksum covers the ICMP header and the quote, not the IP header.
    buffer.putShort(22, checksum(packet, 20, 8 + originalQuoteLength).toShort())
    return packet
}

// One's-complement sum over 16-bit big-endian words, folded and inverted.
private fun checksum(buffer: ByteArray, offset: Int, length: Int): Int {
    var sum = 0L
    var index = offset
    while (index + 1 < offset + length) {
        sum += (((buffer[index].toInt() and 0xFF) shl 8) or (buffer[index + 1].toInt() and 0xFF)).toLong()
        index += 2
    }
    // An odd trailing byte counts as the high byte of a zero-padded word.
    if (index < offset + length) {
        sum += ((buffer[index].toInt() and 0xFF) shl 8).toLong()
    }
    // Folds carries back in until the sum fits in 16 bits.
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
    // The 12-byte pseudo-header is source, destination, zero, protocol and segment length.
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

@Throws(IOException::class)
internal fun readLine(input: InputStream): String? {
    val output = ByteArrayOutputStream()
    while (true) {
        // A carriage return is dropped wherever it appears; only a line feed ends a line.
        val next = input.read()
        if (next < 0) {
            // Null only when end of stream arrives with nothing buffered; a final unterminated
            // line is still returned.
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
        // read may return fewer bytes than asked, so this loops until the buffer is full.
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
 * Returns a Long so values of 2^31 and above stay positive.
 */
private fun readUnsignedInt(buffer: ByteArray, offset: Int): Long =
    (((buffer[offset].toLong() and 0xFF) shl 24) or
        ((buffer[offset + 1].toLong() and 0xFF) shl 16) or
        ((buffer[offset + 2].toLong() and 0xFF) shl 8) or
        (buffer[offset + 3].toLong() and 0xFF)) and 0xFFFF_FFFFL
