/*
 * Picks a physical network that offers internet and is not a VPN, and routes sockets and HTTP
 * connections through it. The system's active network is used if it qualifies; otherwise the
 * remaining networks are ranked. select bundles the chosen network with its socket factory, a text
 * signature and cellular and metered flags, and socketFactory and createSocket build on that
 * result. Every call queries ConnectivityManager afresh, so no state is kept between calls.
 * Failures fall back to null, a plain Socket, or an unbound url.openConnection().
 */
package com.allalia.mobile.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import javax.net.SocketFactory

object AndroidNetworkBinder {
    /**
     * An active VPN fails isUsableUnderlying, so the search then falls through to allNetworks.
     * Returns null when the manager is missing or no network qualifies.
     */
    fun bestUnderlyingNetwork(context: Context): Network? {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        @Suppress("DEPRECATION")
        val active = manager.activeNetwork
        if (active != null && isUsableUnderlying(manager, active)) return active

        // Highest rank first, ties broken by interface name in ascending order.
        return manager.allNetworks.asSequence()
            .filter { isUsableUnderlying(manager, it) }
            .sortedWith(
                compareByDescending<Network> { transportRank(manager, it) }
                    .thenBy { manager.getLinkProperties(it)?.interfaceName.orEmpty() },
            )
            .firstOrNull()
    }

    /**
     * Returns null if the manager is missing, no network qualifies, or the capabilities are gone
     * by the time they are read. An exception while building the selection is logged and also
     * turns into null.
     */
    fun select(context: Context): UnderlyingNetworkSelection? {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val network = bestUnderlyingNetwork(context) ?: return null
        val caps = manager.getNetworkCapabilities(network) ?: return null
        return runCatching {
            UnderlyingNetworkSelection(
                network = network,
                socketFactory = network.socketFactory,
                signature = networkSignature(context, network),
                cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            )
        }.onFailure {
            MobileDiagnosticLog.warn("underlying_network_select_failed ${it.message ?: it.javaClass.simpleName}")
        }.getOrNull()
    }

    /**
     * Logs the chosen network's signature on success, so the logs show which path traffic took.
     */
    fun socketFactory(context: Context): SocketFactory? {
        val selection = select(context) ?: return null
        return runCatching { selection.socketFactory }
            .onSuccess {
                MobileDiagnosticLog.info("underlying_socket_factory network=${selection.signature}")
            }
            .onFailure {
                MobileDiagnosticLog.warn("underlying_socket_factory_failed ${it.message ?: it.javaClass.simpleName}")
            }
            .getOrNull()
    }

    /**
     * With no qualifying network, or when createSocket throws, this returns an unbound,
     * unconnected Socket() on the default route instead of failing.
     */
    fun createSocket(context: Context): Socket {
        val factory = socketFactory(context)
        return runCatching { factory?.createSocket() }
            .onFailure {
                MobileDiagnosticLog.warn("underlying_create_socket_failed ${it.message ?: it.javaClass.simpleName}")
            }
            .getOrNull()
            ?: Socket()
    }

    /**
     * When no network qualifies, or network.openConnection throws, the connection falls back to
     * url.openConnection() on the default route. That fallback can throw IOException, which the
     * annotation declares.
     */
    @Throws(IOException::class)
    fun openHttpConnection(context: Context, url: URL): HttpURLConnection {
        val network = bestUnderlyingNetwork(context)
        val connection = if (network != null) {
            runCatching { network.openConnection(url) as HttpURLConnection }
                .onSuccess {
                    MobileDiagnosticLog.info(
                        "underlying_http_connection network=${networkSignature(context, network)} host=${url.host}",
                    )
                }
                .onFailure {
                    MobileDiagnosticLog.warn(
                        "underlying_http_connection_failed host=${url.host} error=${it.message ?: it.javaClass.simpleName}",
                    )
                }
                .getOrNull()
        } else {
            MobileDiagnosticLog.warn("underlying_http_connection_no_network host=${url.host}")
            null
        }
        return connection ?: url.openConnection() as HttpURLConnection
    }

    /**
     * Holds at most one network, and is null when none qualifies.
     */
    fun underlyingNetworks(context: Context): Array<Network>? =
        bestUnderlyingNetwork(context)?.let { arrayOf(it) }

    @Throws(IOException::class)
    fun bindDatagramSocket(selection: UnderlyingNetworkSelection?, socket: DatagramSocket) {
        // A null selection leaves the socket unbound; bindSocket itself may throw IOException.
        selection?.network?.bindSocket(socket)
    }

    /**
     * Describes the system's active network, which can be a VPN, unlike
     * underlyingNetworkSignature.
     */
    fun activeNetworkSignature(context: Context): String {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return "none"
        @Suppress("DEPRECATION")
        return networkSignature(context, manager.activeNetwork)
    }

    fun underlyingNetworkSignature(context: Context): String =
        networkSignature(context, bestUnderlyingNetwork(context))

    /**
     * The active network is consulted only when no underlying network qualifies, so this can then
     * report on a VPN that also carries cellular transport.
     */
    fun isCellularActive(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        @Suppress("DEPRECATION")
        val network = bestUnderlyingNetwork(context) ?: manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /**
     * Example: a validated, unmetered Wi-Fi link on wlan0 gives
     * "wifi/wlan0/metered=false/validated=true". Missing capabilities give "other", metered=true
     * and validated=false.
     */
    fun networkSignature(context: Context, network: Network?): String {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return "none"
        if (network == null) return "none"
        val caps = manager.getNetworkCapabilities(network)
        val link = manager.getLinkProperties(network)
        val transports = buildList {
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) add("cellular")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) add("wifi")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) add("ethernet")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) add("vpn")
        }.ifEmpty { listOf("other") }.joinToString("+")
        val metered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true
        val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val iface = link?.interfaceName ?: "no-iface"
        return "$transports/$iface/metered=$metered/validated=$validated"
    }

    /**
     * To qualify, a network needs the internet capability, no VPN transport, and at least one of
     * the cellular, Wi-Fi or Ethernet transports.
     */
    private fun isUsableUnderlying(manager: ConnectivityManager, network: Network): Boolean {
        val caps = manager.getNetworkCapabilities(network) ?: return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Validation adds 100, which outweighs any transport bonus. A validated cellular network (120)
     * therefore beats an unvalidated Ethernet one (40). Ethernet is checked first, so a network
     * with several transports takes the highest bonus.
     */
    private fun transportRank(manager: ConnectivityManager, network: Network): Int {
        val caps = manager.getNetworkCapabilities(network) ?: return 0
        val validated = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 100 else 0
        val transport = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 40
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 30
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 20
            else -> 0
        }
        return validated + transport
    }
}
