package com.allalia.mobile.app

/**
 * Equality compares raw by array reference, as data classes do.
 */
internal data class Ipv4Packet(
    val raw: ByteArray,
    val sourceIp: Int,
    val destinationIp: Int,
    val protocol: Int,
    val headerLength: Int,
    val payloadOffset: Int,
)
