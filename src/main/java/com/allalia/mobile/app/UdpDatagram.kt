/*
 * Holds a UDP datagram's source and destination ports with its payload.
 */
package com.allalia.mobile.app

internal data class UdpDatagram(
    val sourcePort: Int,
    val destinationPort: Int,
    val payload: ByteArray,
)
