package com.allalia.mobile.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Judges whether the selected network is likely restricted (only some destinations reachable):
 * from its capabilities and from TCP connects, over that network, to the DNS servers the network
 * itself announces. A captive portal, or no probe getting through, counts as restricted; a
 * network that announces no DNS server is judged by its capabilities alone.
 */
object RestrictedNetworkDetector {
    private const val PROBE_TIMEOUT_MS = 1_500
    private const val MAX_PROBES = 3
    private const val DNS_PORT = 53

    fun assess(context: Context, underlyingNetwork: UnderlyingNetworkSelection): RestrictedNetworkAssessment {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = runCatching { manager?.getNetworkCapabilities(underlyingNetwork.network) }.getOrNull()
        val targets = runCatching {
            manager?.getLinkProperties(underlyingNetwork.network)?.dnsServers.orEmpty().take(MAX_PROBES)
        }.getOrDefault(emptyList())
        val validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val captivePortal = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true
        val successful = probe(underlyingNetwork, targets)
        val total = targets.size
        val reason = when {
            captivePortal -> "captive_portal"
            total == 0 -> "no_probe_targets"
            successful == 0 && validated -> "validated_but_probes_failed"
            successful == 0 -> "probes_failed"
            successful < total -> "partial_reachability"
            else -> "reachable"
        }
        return RestrictedNetworkAssessment(
            restrictedLikely = captivePortal || (total > 0 && successful == 0),
            validated = validated,
            captivePortal = captivePortal,
            successfulProbes = successful,
            totalProbes = total,
            reason = reason,
        )
    }

    /** Runs the probes in parallel; each is bounded by PROBE_TIMEOUT_MS. */
    private fun probe(selection: UnderlyingNetworkSelection, targets: List<InetAddress>): Int {
        if (targets.isEmpty()) return 0
        val executor = Executors.newFixedThreadPool(targets.size)
        try {
            return targets
                .map { address -> executor.submit(Callable { connects(selection, address) }) }
                .count { runCatching { it.get() }.getOrDefault(false) }
        } finally {
            executor.shutdownNow()
        }
    }

    private fun connects(selection: UnderlyingNetworkSelection, address: InetAddress): Boolean =
        runCatching {
            selection.socketFactory.createSocket().use { socket ->
                socket.connect(InetSocketAddress(address, DNS_PORT), PROBE_TIMEOUT_MS)
            }
            true
        }.getOrDefault(false)
}
