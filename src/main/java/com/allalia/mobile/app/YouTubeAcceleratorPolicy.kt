package com.allalia.mobile.app

/**
 * Matches YouTube hosts against the YouTube domain suffixes from [TrafficRuleSets].
 */
object YouTubeAcceleratorPolicy {
    /**
     * This is the same list as in TrafficRuleSets, so changing that set changes what counts as
     * YouTube here.
     */
    val domainSuffixes: List<String> = TrafficRuleSets.youtubeDomainSuffixes

    fun isYouTubeHost(host: String?): Boolean = TrafficRuleSets.matches(host, domainSuffixes)

    /**
     * True when [port] is 443 and [host] is a YouTube host, i.e. UDP/443 (QUIC)
     * to that host should be suppressed.
     */
    fun shouldSuppressUdp443(host: String?, port: Int): Boolean =
        port == 443 && isYouTubeHost(host)
}
