/*
 * Decides, by domain suffix and by IPv4 CIDR, which hosts are forced through a foreign proxy and
 * which lose UDP 443 (QUIC) traffic. Built-in suffix lists are merged with two remote lists that
 * applyRemoteConfig replaces from JSON. The merged getters rebuild and dedupe their lists on every
 * read, so a new remote config takes effect on the next check. The remote lists are volatile, so a
 * replacement on one thread is seen by checks on others.
 */
package com.allalia.mobile.app

import java.net.Inet4Address
import java.net.InetAddress

import org.json.JSONObject

object TrafficRuleSets {
    /**
     * Replaced as a whole list, never mutated in place.
     */
    @Volatile private var remoteForeignSuffixes: List<String> = emptyList()
    @Volatile private var remoteQuicSuffixes: List<String> = emptyList()

    private val builtInYoutubeDomainSuffixes = listOf(
        "youtube.com",
        "",
        "youtube-nocookie.com",
        "youtube.googleapis.com",
        "",
        "",
        "googlevideo.com",
        "",
        "video.google.com"
    )

    private val builtInGoogleMediaAndApiDomainSuffixes = listOf(
        "google.com",
        "googleapis.com",
        "googleusercontent.com",
        "gstatic.com",
        "",
        "",
        "",
        "google-analytics.com",
        "doubleclick.net"
    )

    private val builtInMessengerDomainSuffixes = listOf(
        "telegram.org",
        "",
        "tdesktop.com",
        "telegra.ph",
        "whatsapp.com",
        "whatsapp.net",
        "discord.com",
        "discord.gg",
        "discordapp.com",
        "discordapp.net"
    )

    private val builtInSocialMediaDomainSuffixes = listOf(
        "facebook.com",
        "",
        "instagram.com",
        "cdninstagram.com",
        "threads.net",
        "tiktok.com",
        "",
        "",
        "ttwstatic.com",
        "reddit.com",
        "redd.it",
        "redditmedia.com",
        "redditstatic.com"
    )

    private val builtInCdnDomainSuffixes = listOf(
        "",
        "akamaized.net",
        "edgesuite.net",
        "edgekey.net",
        "fastly.net",
        "fastly-edge.com",
        "cloudfront.net",
        "cloudflare.com",
        "cloudflare-dns.com"
    )

    private val builtInGoogleQuicIpv4Cidrs = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    )

    val youtubeDomainSuffixes: List<String>
        get() = builtInYoutubeDomainSuffixes

    /**
     * Recomputed on each access; remote suffixes come last, and distinct keeps each entry's first
     * occurrence.
     */
    val foreignProxyDomainSuffixes: List<String>
        get() = (builtInYoutubeDomainSuffixes + builtInGoogleMediaAndApiDomainSuffixes + builtInMessengerDomainSuffixes + builtInSocialMediaDomainSuffixes + builtInCdnDomainSuffixes + remoteForeignSuffixes).distinct()

    val quicSuppressedDomainSuffixes: List<String>
        get() = (builtInYoutubeDomainSuffixes + remoteQuicSuffixes).distinct()

    val quicSuppressedIpCidrs: List<String>
        get() = builtInGoogleQuicIpv4Cidrs

    /**
     * A null config returns early and keeps the previous remote lists, while a config missing a
     * key clears that list, because readSuffixes then returns an empty list.
     */
    fun applyRemoteConfig(rules: JSONObject?) {
        if (rules == null) return
        remoteForeignSuffixes = readSuffixes(rules, "force_foreign_suffixes")
        remoteQuicSuffixes = readSuffixes(rules, "suppress_quic_suffixes")
        MobileDiagnosticLog.info("traffic_rules_remote_applied foreign=${remoteForeignSuffixes.size} quic=${remoteQuicSuffixes.size}")
    }

    fun shouldForceForeignProxy(host: String?): Boolean {
        return matches(host, foreignProxyDomainSuffixes)
    }

    /**
     * Any port other than 443 returns false before any host matching.
     */
    fun shouldSuppressUdp443(host: String?, port: Int): Boolean {
        if (port != 443) return false
        return matches(host, quicSuppressedDomainSuffixes) ||
            matchesIpv4Cidrs(host, builtInGoogleQuicIpv4Cidrs)
    }

    /**
     * Matches a host exactly or at a dot boundary after trimming and lowercasing. For example, "
     * Video.YouTube.com" becomes "video.youtube.com" and matches "youtube.com", while
     * "notyoutube.com" does not. A null or blank host is false.
     */
    fun matches(host: String?, suffixes: List<String>): Boolean {
        val normalized = host
            ?.trim()
            ?.trimEnd(*charArrayOf())
            ?.lowercase()
            ?.takeIf { it.isNotEmpty() }
            ?: return false
        return suffixes.any { suffix ->
            normalized == suffix || normalized.endsWith(".$suffix")
        }
    }

    private fun matchesIpv4Cidrs(host: String?, cidrs: List<String>): Boolean {
        // getByName can resolve a host name as well as parse a literal. Any failure, or a non-IPv4
        // result, yields false.
        val ip = runCatching { InetAddress.getByName(host) as? Inet4Address }.getOrNull() ?: return false
        val address = ip.address.fold(0L) { acc, byte -> (acc shl 8) or byte.toLong().and(0xff) }
        return cidrs.any { rawCidr ->
            val parts = rawCidr.split(*charArrayOf(), limit = 2)
            val network = runCatching { InetAddress.getByName(parts[0]) as? Inet4Address }.getOrNull() ?: return@any false
            // Entries with no prefix, or a prefix outside 0..32, never match.
            val prefix = parts.getOrNull(1)?.toIntOrNull()?.takeIf { it in 0..32 } ?: return@any false
            val networkAddress = network.address.fold(0L) { acc, byte ->
                (acc shl 8) or byte.toLong().and(0xff)
            }
            // Compare both addresses under the prefix mask
            val mask = if (prefix == 0) 0L else (0xffff_ffffL shl (32 - prefix)).and(0xffff_ffffL)
            (address and mask) == (networkAddress and mask)
        }
    }

    /**
     * Returns entries lowercased and trimmed, with empty strings and duplicates removed.
     */
    private fun readSuffixes(json: JSONObject, key: String): List<String> {
        val array = json.optJSONArray(key) ?: return emptyList()
        return List(array.length()) { index ->
            array.optString(index)
                .trim()
                .trimStart(*charArrayOf())
                .trimEnd(*charArrayOf())
                .lowercase()
        }
            .filter { it.isNotEmpty() }
            .distinct()
    }
}
