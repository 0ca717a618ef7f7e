/*
 * Reads and builds raw DNS messages from byte arrays. It can turn a query into a SERVFAIL reply,
 * read the query's name, and collect IPv4 addresses from A records in a UDP or length-prefixed TCP
 * reply. Parsing assumes a 12-byte header followed by one question. Malformed input yields null or
 * the addresses found so far.
 */
package com.allalia.mobile.app

object DnsParser {
    fun buildServfailResponse(query: ByteArray): ByteArray? {
        if (query.size < 12) return null
        return query.copyOf().apply {
            // QR=1, RD=1; RA=1, RCODE=SERVFAIL
            this[2] = 0x81.toByte()
            this[3] = 0x82.toByte()
            // Zeroing the answer, authority and additional counts while keeping the question count
            // leaves a header plus the echoed question.
            this[6] = 0
            this[7] = 0
            this[8] = 0
            this[9] = 0
            this[10] = 0
            this[11] = 0
        }
    }

    fun extractDomainFromQuery(payload: ByteArray): String? {
        return try {
            if (payload.size < 12) return null
            val labels = mutableListOf<String>()
            var offset = 12
            while (offset < payload.size) {
                val labelLength = payload[offset].toInt() and 0xFF
                // Compression pointers are not followed, so the name ends before one.
                if (labelLength == 0 || (labelLength and 0xC0) == 0xC0) break
                offset += 1
                if (offset + labelLength > payload.size) return null
                labels.add(String(payload, offset, labelLength, Charsets.US_ASCII))
                offset += labelLength
            }
            labels.joinToString(".")
        } catch (_: Exception) {
            null
        }
    }

    fun extractIpsFromResponse(response: ByteArray): List<String> {
        val ips = mutableListOf<String>()
        try {
            if (response.size < 12) return ips
            val answerCount = ((response[6].toInt() and 0xFF) shl 8) or (response[7].toInt() and 0xFF)
            if (answerCount == 0) return ips
            var offset = skipName(response, 12)
            // Skips the 4 bytes of QTYPE and QCLASS after the question name.
            offset += 4
            repeat(answerCount) {
                if (offset >= response.size) return ips
                offset = skipName(response, offset)
                if (offset + 10 > response.size) return ips
                val type = ((response[offset].toInt() and 0xFF) shl 8) or (response[offset + 1].toInt() and 0xFF)
                // The fixed record part is TYPE, CLASS, TTL and RDLENGTH, 10 bytes in all, with
                // RDLENGTH at offset 8.
                val rdLength = ((response[offset + 8].toInt() and 0xFF) shl 8) or (response[offset + 9].toInt() and 0xFF)
                offset += 10
                if (type == 1 && rdLength == 4) {
                    if (offset + 4 <= response.size) {
                        val ip = response.copyOfRange(offset, offset + 4)
                        ips.add("${ip[0].toInt() and 0xFF}.${ip[1].toInt() and 0xFF}.${ip[2].toInt() and 0xFF}.${ip[3].toInt() and 0xFF}")
                    }
                }
                // Non-A records are skipped by their RDLENGTH, which keeps the walk aligned on the
                // next record.
                offset += rdLength
            }
        } catch (_: Exception) {
        }
        return ips
    }

    /** Returns the offset after the name at [start]: past its root label, or past a compression pointer, which ends it. */
    private fun skipName(response: ByteArray, start: Int): Int {
        var offset = start
        while (offset < response.size) {
            val len = response[offset].toInt() and 0xFF
            if (len == 0) return offset + 1
            if ((len and 0xC0) == 0xC0) return offset + 2
            offset += len + 1
        }
        return offset
    }

    fun extractIpsFromTcpResponse(response: ByteArray): List<String> {
        if (response.size < 2) return emptyList()
        val msgLength = ((response[0].toInt() and 0xFF) shl 8) or (response[1].toInt() and 0xFF)
        // TCP DNS carries a two-byte big-endian length prefix. For example, bytes 0x00 0x1D mean a
        // 29-byte message starting at offset 2.
        return if (response.size >= 2 + msgLength) {
            extractIpsFromResponse(response.copyOfRange(2, 2 + msgLength))
        } else {
            extractIpsFromResponse(response)
        }
    }
}
