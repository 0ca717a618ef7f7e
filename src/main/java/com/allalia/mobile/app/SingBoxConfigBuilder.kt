package com.allalia.mobile.app

import org.json.JSONArray
import org.json.JSONObject

object SingBoxConfigBuilder {
    private const val MOBILE_TUN_MTU = 1280
    /**
     * Used only by the allalia-ru-single rule. That rule sits after the whitelist rules, so a
     * whitelisted suffix overrides it.
     */
    internal val ruDomainSuffixes = listOf("ru", "su", "xn--p1ai", "by", "kz")

    fun build(
        packageName: String,
        outbounds: SingBoxLocalOutbounds,
        useDoh: Boolean = true,
    ): String {
        // Packages that BypassedAndroidPackages.allFor returns for this app are kept out of the
        // TUN, so none of the route rules below ever see their traffic.
        val excludePackage = JSONArray().apply {
            BypassedAndroidPackages.allFor(packageName).forEach { put(it) }
        }
        // Russian users reach foreign sites over the double-hop outbound,
        // everyone else over the single-hop one.
        val userInitiatedForeignOutbound = if (RoutePolicy.isRussianUser()) {
            "allalia-foreign-double"
        } else {
            "allalia-foreign-single"
        }
        // DNS over HTTPS with a backup resolver, or plain UDP DNS; both are
        // sent through the foreign outbound.
        val dnsServers = if (useDoh) {
            // Both resolvers are given as IP literals, so reaching them needs no earlier lookup.
            // Each one detours through the same foreign outbound as user traffic.
            JSONArray()
                .put(
                    JSONObject()
                        .put("tag", "proxy-dns")
                        .put("type", "https")
                        .put("server", "1.1.1.1")
                        .put("server_port", 443)
                        .put("path", "/dns-query")
                        .put("detour", userInitiatedForeignOutbound),
                )
                .put(
                    JSONObject()
                        .put("tag", "backup-dns")
                        .put("type", "https")
                        .put("server", "9.9.9.9")
                        .put("server_port", 443)
                        .put("path", "/dns-query")
                        .put("detour", userInitiatedForeignOutbound),
                )
        } else {
            // The UDP variant keeps the proxy-dns tag, so dns.final finds a server in either mode.
            JSONArray().put(
                JSONObject()
                    .put("tag", "proxy-dns")
                    .put("type", "udp")
                    .put("server", "1.1.1.1")
                    .put("server_port", 53)
                    .put("detour", userInitiatedForeignOutbound),
            )
        }
        // Sniffing runs first on TUN traffic. This lets the later protocol and domain_suffix rules
        // match on the detected protocol or domain instead of on bare addresses.
        val routeRules = JSONArray()
        routeRules.put(
            JSONObject()
                .put("inbound", JSONArray().put("tun-in"))
                .put("action", "sniff")
                .put("timeout", "1s"),
        )
        // This comes before DNS hijacking and the QUIC blocks, so bank apps' DNS and UDP/443 also
        // leave through allalia-ru-bank.
        routeRules.put(
            JSONObject()
                .put("package_name", JSONArray(RussianBankAndroidPackages.all))
                .put("outbound", "allalia-ru-bank"),
        )
        // DNS queries that the bank rule did not catch are answered by sing-box itself, which
        // resolves them through proxy-dns.
        routeRules.put(
            JSONObject()
                .put("protocol", "dns")
                .put("action", "hijack-dns"),
        )
        // Block QUIC (UDP/443) from the YouTube app so it uses TCP.
        routeRules.put(
            JSONObject()
                .put("package_name", JSONArray().put("com.google.android.youtube"))
                .put("network", "udp")
                .put("port", 443)
                .put("outbound", "block"),
        )
        // Block QUIC (UDP/443) for the listed IP ranges and domain suffixes.
        routeRules.put(
            JSONObject()
                .put("ip_cidr", JSONArray(TrafficRuleSets.quicSuppressedIpCidrs))
                .put("network", "udp")
                .put("port", 443)
                .put("outbound", "block"),
        )
        // This rule can match only when sniffing found a domain, for example in a QUIC handshake.
        // Otherwise the IP rule above is the only QUIC block.
        routeRules.put(
            JSONObject()
                .put("domain_suffix", JSONArray(TrafficRuleSets.quicSuppressedDomainSuffixes))
                .put("network", "udp")
                .put("port", 443)
                .put("outbound", "block"),
        )
        // Video endpoints go through the automatic outbound.
        routeRules.put(
            JSONObject()
                .put("domain_suffix", JSONArray()
                    .put("googlevideo.com")
                )
                .put("outbound", "allalia-auto"),
        )
        // Foreign-proxy suffixes are checked before the whitelist and RU rules. A suffix that
        // appears in both lists therefore follows this rule.
        routeRules.put(
            JSONObject()
                .put("domain_suffix", JSONArray(TrafficRuleSets.foreignProxyDomainSuffixes))
                .put("outbound", userInitiatedForeignOutbound),
        )
        // Each whitelisted suffix becomes its own rule. They sit before the RU suffix rule, so a
        // whitelisted .ru domain goes to allalia-direct.
        RoutePolicy.activeWhitelist.forEach { whitelistedSuffix ->
            routeRules.put(
                JSONObject()
                    .put("domain_suffix", JSONArray().put(whitelistedSuffix))
                    .put("outbound", "allalia-direct"),
            )
        }
        // For example, shop.ru with no whitelist entry lands here and goes to allalia-ru-single. A
        // host such as a.example.ru with example.ru whitelisted was already sent to
        // allalia-direct.
        routeRules.put(
            JSONObject()
                .put("domain_suffix", JSONArray(ruDomainSuffixes))
                .put("outbound", "allalia-ru-single"),
        )
        // Port 853 traffic goes to the foreign outbound instead of falling to the allalia-auto
        // final.
        routeRules.put(
            JSONObject()
                .put("port", 853)
                .put("outbound", userInitiatedForeignOutbound),
        )

        // This defines every tag that the rules and route.final name. All of them except block
        // point at local SOCKS5 listeners.
        val outboundTargets = JSONArray()
            .put(JSONObject().put("tag", "block").put("type", "block"))
            .put(localSocksOutbound("allalia-auto", outbounds.autoSocksPort))
            .put(localSocksOutbound("allalia-direct", outbounds.directSocksPort))
            .put(localSocksOutbound("allalia-ru-single", outbounds.ruSingleSocksPort))
            .put(localSocksOutbound("allalia-ru-bank", outbounds.ruBankSocksPort))
            .put(localSocksOutbound("allalia-foreign-double", outbounds.foreignDoubleSocksPort))
            .put(localSocksOutbound("allalia-foreign-single", outbounds.foreignSingleSocksPort))

        return JSONObject()
            .put("log", JSONObject().put("level", "warn").put("timestamp", true))
            .put(
                "dns",
                JSONObject()
                    .put("servers", dnsServers)
                    .put("strategy", "ipv4_only")
                    .put("final", "proxy-dns"),
            )
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("type", "tun")
                        .put("tag", "tun-in")
                        .put("address", JSONArray().put("172.19.0.1/30"))
                        .put("route_address", JSONArray().put("0.0.0.0/0"))
                        .put("mtu", MOBILE_TUN_MTU)
                        .put("auto_route", true)
                        .put("strict_route", true)
                        .put("stack", "gvisor")
                        .put("exclude_package", excludePackage),
                ),
            )
            .put(
                "route",
                JSONObject()
                    .put("rules", routeRules)
                    .put("final", "allalia-auto")
                    .put("auto_detect_interface", false),
            )
            .put("outbounds", outboundTargets)
            .toString()
    }

    /**
     * Builds a SOCKS5 outbound to a listener on the loopback address. The port is written as
     * given, without any range check.
     */
    private fun localSocksOutbound(tag: String, port: Int) = JSONObject()
        .put("tag", tag)
        .put("type", "socks")
        .put("server", "127.0.0.1")
        .put("server_port", port)
        .put("version", "5")
}
