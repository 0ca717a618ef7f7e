/*
 * Holds one parsed TCP segment: both ports, sequence and acknowledgment numbers, the SYN, ACK, FIN
 * and RST flags, and the payload bytes.
 */
package com.allalia.mobile.app

data class TcpSegment(
    val sourcePort: Int,
    val destinationPort: Int,
    val sequenceNumber: Long,
    val acknowledgmentNumber: Long,
    val isSyn: Boolean,
    val isAck: Boolean,
    val isFin: Boolean,
    val isRst: Boolean,
    val payload: ByteArray
) {
    /**
     * Overrides the data-class default so the payload prints as its byte contents instead of an
     * array reference.
     */
    override fun toString(): String =
        "TcpSegment(sourcePort=$sourcePort, destinationPort=$destinationPort, sequenceNumber=$sequenceNumber, acknowledgmentNumber=$acknowledgmentNumber" +
            "" + isSyn + "" + isAck + "" + isFin + "" + isRst + ", payload=" + payload.contentToString() + ")"
}
