/*
 * Resolves hostnames for OkHttp by asking the wrapped resolver first, then falling back to a
 * per-host table of IPv4 strings when it throws UnknownHostException or returns nothing. Each
 * fallback answer is logged as a warning. If the table yields no addresses, the original exception
 * is rethrown, or a new one is thrown for an empty system result.
 */
package com.allalia.mobile.app

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

/**
 * Resolves through [systemDns] and falls back to a fixed table of IPv4
 * literals per host when system DNS fails or returns no addresses.
 */
class HttpSplitEndpointDns(
    private val systemDns: Dns = Dns.SYSTEM,
    private val bootstrapByHost: Map<String, List<String>> = DEFAULT_BOOTSTRAP_BY_HOST
) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        val systemAddresses = try {
            systemDns.lookup(hostname)
        } catch (error: UnknownHostException) {
            val bootstrap = bootstrapAddresses(hostname)
            if (bootstrap.isNotEmpty()) {
                MobileDiagnosticLog.warn(
                    "http_split_dns_bootstrap host=$hostname addresses=${bootstrap.joinToString(",") { it.hostAddress ?: "-" }}"
                )
                return bootstrap
            }
            // Rethrowing keeps the system resolver's own exception when no fallback entry exists.
            throw error
        }
        if (systemAddresses.isNotEmpty()) return systemAddresses

        val bootstrap = bootstrapAddresses(hostname)
        if (bootstrap.isNotEmpty()) {
            MobileDiagnosticLog.warn(
                "http_split_dns_bootstrap host=$hostname addresses=${bootstrap.joinToString(",") { it.hostAddress ?: "-" }}"
            )
            return bootstrap
        }
        throw UnknownHostException("No addresses for $hostname")
    }

    private fun bootstrapAddresses(hostname: String): List<InetAddress> {
        // Keys are matched against the lowercased hostname. Unparseable entries are skipped, so a
        // host whose entries all fail behaves as if unlisted.
        return bootstrapByHost[hostname.lowercase()].orEmpty().mapNotNull { ipv4 ->
            parseIpv4Literal(ipv4)
        }
    }

    private fun parseIpv4Literal(value: String): InetAddress? {
        val parts = value.split('.')
        if (parts.size != 4) return null
        val bytes = ByteArray(4)
        for (index in parts.indices) {
            val part = parts[index].toIntOrNull() ?: return null
            if (part !in 0..255) return null
            // toByte wraps values above 127 to negatives, which getByAddress reads back as
            // unsigned octets.
            bytes[index] = part.toByte()
        }
        // A four-byte array gives an Inet4Address without any network lookup.
        return InetAddress.getByAddress(bytes)
    }

    private companion object {
        val DEFAULT_BOOTSTRAP_BY_HOST: Map<String, List<String>> =
            mapOf("cdn-test.example" to listOf("203.0.113.10"))
    }
}
