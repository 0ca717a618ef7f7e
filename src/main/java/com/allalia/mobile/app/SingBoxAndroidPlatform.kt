/*
 * Bridges the sing-box core (libbox PlatformInterface) to Android's VpnService. The core calls
 * openTun to get a TUN file descriptor built from its TunOptions, calls autoDetectInterfaceControl
 * to exempt each outbound socket from the VPN, and asks findConnectionOwner, getInterfaces and the
 * default-interface monitor for facts about the host network. openTun records the detached
 * descriptor in tunFd, so forceCloseTun can later close it from outside the core. Steps that can
 * fail are wrapped in runCatching and reported through MobileDiagnosticLog, so a bad address,
 * route, package exclusion or owner lookup is logged and skipped rather than aborting the caller.
 * Several hooks return fixed answers such as null, false or empty iterators.
 */
package com.allalia.mobile.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor

import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.StringBox
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap

/**
 * Takes the running VpnService, which supplies protect, Builder and packageManager, and an
 * optional UnderlyingNetworkSelection. When a selection is given, its network becomes the VPN's
 * underlying network, and its metered flag replaces the one openTun would otherwise read.
 */
class SingBoxAndroidPlatform(
    private val service: VpnService,
    private val underlyingNetwork: UnderlyingNetworkSelection? = null,
) : PlatformInterface {

    private val connectivityManager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Caches uid to package names for the lifetime of this instance, so repeated connections from
     * the same app query PackageManager once. A uid with no packages is cached as an empty list.
     */
    private val packagesByUid = ConcurrentHashMap<Int, List<String>>()
    /**
     * Uids already logged as matching RussianBankAndroidPackages.all. Set.add returns true only
     * for a new uid, which limits that log line to once per uid.
     */
    private val loggedRussianBankUids: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    @Volatile
    private var defaultInterfaceCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Descriptor handed to the core by the last openTun, or null once forceCloseTun has taken it.
     * It is volatile so a close from another thread sees the latest value.
     */
    @Volatile
    private var tunFd: Int? = null

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = false

    /**
     * Called for each outbound socket the core opens. VpnService.protect keeps that socket's
     * traffic off the TUN so it cannot loop back into the tunnel, and a false result throws
     * IllegalStateException to the caller.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        MobileDiagnosticLog.info("sing_box_protect_fd_start fd=$fd")
        if (!service.protect(fd)) {
            error("Failed to protect sing-box outbound socket fd=$fd")
        }
        MobileDiagnosticLog.info("sing_box_protect_fd_ok fd=$fd")
    }

    override fun openTun(options: TunOptions): Int {
        MobileDiagnosticLog.info("sing_box_open_tun_start mtu=${options.getMTU()}")
        // An MTU of zero or below falls back to 1400; for example, getMTU() = 0 gives
        // setMtu(1400).
        val builder = service.Builder()
            .setSession("AllaLia Android")
            .setMtu(options.getMTU().takeIf { it > 0 } ?: 1_400)

        builder.addAddresses(options.getInet4Address())
        builder.addAddresses(options.getInet6Address())
        builder.addRoutes(options.getInet4RouteRange(), options.getInet4RouteAddress())
        builder.addRoutes(options.getInet6RouteRange(), options.getInet6RouteAddress())
        builder.addRequiredDefaultRoutes()
        builder.addDnsServers(options.getDNSServerAddress())

        // A chosen network is declared as the VPN's only underlying network. A failure here is
        // logged, and the TUN is still established.
        underlyingNetwork?.let { selection ->
            runCatching {
                builder.setUnderlyingNetworks(arrayOf(selection.network))
            }.onSuccess {
                MobileDiagnosticLog.info("sing_box_underlying_networks_set ${selection.signature}")
            }.onFailure { error ->
                MobileDiagnosticLog.warn(
                    "sing_box_underlying_networks_failed ${error.message ?: error.javaClass.simpleName}",
                )
            }
        }

        // Each excluded package is removed from the VPN on its own. A name that is not installed
        // makes addDisallowedApplication throw, which is logged without stopping the rest.
        options.getExcludePackage().iterateStrings().forEach { packageName ->
            runCatching { builder.addDisallowedApplication(packageName) }
                .onSuccess {
                    MobileDiagnosticLog.info("sing_box_exclude_package package=$packageName")
                }
                .onFailure { error ->
                    MobileDiagnosticLog.warn("sing_box_exclude_package_failed package=$packageName error=${error.message}")
                }
        }

        // setMetered needs API 29. The selection's metered flag wins; otherwise the active
        // network's current state is copied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(
                underlyingNetwork?.metered ?: connectivityManager.isActiveNetworkMetered,
            )
        }
        // Puts reads and writes on the resulting descriptor into blocking mode.
        builder.setBlocking(true)

        MobileDiagnosticLog.info("sing_box_open_tun_establish_start")
        // establish returns null when the app is not prepared as the VPN or has been revoked, and
        // that case becomes an IllegalStateException.
        val descriptor = builder.establish()
            ?: error("Failed to establish sing-box Android TUN interface.")
        MobileDiagnosticLog.info("sing_box_open_tun_establish_ok fd=${descriptor.fd}")
        // detachFd hands over the raw descriptor, so the ParcelFileDescriptor no longer closes it.
        // From here the int belongs to the caller, and tunFd keeps a second handle for
        // forceCloseTun.
        val detachedFd = descriptor.detachFd()
        tunFd = detachedFd
        MobileDiagnosticLog.info("sing_box_open_tun_detached fd=$detachedFd")
        return detachedFd
    }

    /**
     * Re-wraps the stored descriptor with adoptFd and closes that wrapper. tunFd is cleared before
     * closing, so a second call returns at once and never closes the same number twice.
     */
    fun forceCloseTun() {
        val fd = tunFd ?: return
        tunFd = null
        runCatching {
            ParcelFileDescriptor.adoptFd(fd).close()
        }.onSuccess {
            MobileDiagnosticLog.info("sing_box_tun_fd_force_closed fd=$fd")
        }.onFailure { error ->
            MobileDiagnosticLog.warn("sing_box_tun_fd_force_close_failed fd=$fd error=${error.message}")
        }
    }

    override fun includeAllNetworks(): Boolean = false

    override fun readWIFIState(): WIFIState? = null

    /**
     * Resolves the app that owns a connection. Any thrown failure, or a uid below zero, yields an
     * owner with uid -1 and no packages.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        // getConnectionOwnerUid exists only from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return unknownConnectionOwner()
        }

        return runCatching {
            val uid = connectivityManager.getConnectionOwnerUid(
                ipProtocol,
                inetSocketAddress(sourceAddress, sourcePort),
                inetSocketAddress(destinationAddress, destinationPort),
            )
            if (uid < 0) {
                // Because runCatching is inline, this return exits findConnectionOwner itself.
                return unknownConnectionOwner()
            }

            val packageNames = packagesByUid.getOrPut(uid) {
                // getPackagesForUid can return null, which becomes an empty list; a shared uid
                // yields several names.
                service.packageManager.getPackagesForUid(uid).orEmpty().toList()
            }
            // Because of &&, add runs only when a package matches, so only matching uids are
            // recorded.
            if (
                packageNames.any(RussianBankAndroidPackages.all::contains) &&
                loggedRussianBankUids.add(uid)
            ) {
                MobileDiagnosticLog.info(
                    "sing_box_russian_only_package_matched uid=$uid package=${packageNames.joinToString(",")}",
                )
            }
            ConnectionOwner().apply {
                setUserId(uid)
                // User name and process path stay empty; only the uid and package names come from
                // the lookup.
                setUserName("")
                setProcessPath("")
                setAndroidPackageNames(ListStringIterator(packageNames))
            }
        }.getOrElse { error ->
            MobileDiagnosticLog.warn("sing_box_connection_owner_lookup_failed ${error.message ?: error.javaClass.simpleName}")
            unknownConnectionOwner()
        }
    }

    /**
     * Reports the default interface once, taken from the current active network, when monitoring
     * starts.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        MobileDiagnosticLog.info("sing_box_default_interface_monitor_start")
        publishDefaultInterface(listener)
        MobileDiagnosticLog.info("sing_box_default_interface_monitor_ok")
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        MobileDiagnosticLog.info("sing_box_default_interface_monitor_close")
    }

    private fun publishDefaultInterface(listener: InterfaceUpdateListener) {
        val network = connectivityManager.activeNetwork
        val properties = network?.let(connectivityManager::getLinkProperties)
        // With no active network or no link properties, the name is empty, and interfaceIndex maps
        // it to 0.
        val name = properties?.interfaceName.orEmpty()
        val index = interfaceIndex(name)
        MobileDiagnosticLog.info("sing_box_default_interface_update name=$name index=$index")
        listener.updateDefaultInterface(
            name,
            index,
            connectivityManager.isActiveNetworkMetered,
            false,
        )
    }

    /**
     * Takes a snapshot of every interface the JVM sees and converts it to libbox entries. A
     * SocketException yields an empty list instead of failing.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        MobileDiagnosticLog.info("sing_box_get_interfaces_start")
        val networkInterfaces = try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        } catch (e: SocketException) {
            emptyList()
        }
        // Addresses become CIDR text with any scope suffix dropped; for example, fe80::1%wlan0
        // with prefix 64 becomes fe80::1/64. Blank results are skipped.
        val interfaces = networkInterfaces.map { networkInterface ->
            val addresses = networkInterface.interfaceAddresses.mapNotNull { address ->
                address.address?.hostAddress?.substringBefore('%')
                    ?.takeIf { value -> value.isNotBlank() }
                    ?.let { value -> "$value/${address.networkPrefixLength.toInt()}" }
            }
            io.nekohasekai.libbox.NetworkInterface().apply {
                index = networkInterface.index
                name = networkInterface.name.orEmpty()
                // Reading the MTU can throw, in which case 1500 is reported.
                mtu = runCatching { networkInterface.mtu }.getOrDefault(1_500)
                this.addresses = ListStringIterator(addresses)
                flags = 0
                // The type comes only from the name prefix, compared case-insensitively: wlan
                // gives 0, rmnet or ccmni gives 1, eth gives 2, and anything else gives 3.
                type = when {
                    name.startsWith("wlan", ignoreCase = true) -> 0
                    name.startsWith("rmnet", ignoreCase = true) || name.startsWith("ccmni", ignoreCase = true) -> 1
                    name.startsWith("eth", ignoreCase = true) -> 2
                    else -> 3
                }
                dnsServer = ListStringIterator(emptyList())
                // Every interface gets the active network's metered flag, not its own.
                metered = connectivityManager.isActiveNetworkMetered
            }
        }
        MobileDiagnosticLog.info("sing_box_get_interfaces_ok count=${interfaces.size}")
        return ListNetworkInterfaceIterator(interfaces)
    }

    override fun systemCertificates(): StringIterator {
        MobileDiagnosticLog.info("sing_box_system_certificates_empty")
        return ListStringIterator(emptyList())
    }

    override fun underNetworkExtension(): Boolean = false

    override fun clearDNSCache() = Unit

    override fun sendNotification(notification: Notification) = Unit

    override fun useProcFS(): Boolean = false

    /**
     * Adds each TUN address prefix. A rejected prefix is logged and skipped so the others still
     * apply.
     */
    private fun VpnService.Builder.addAddresses(iterator: RoutePrefixIterator) {
        while (iterator.hasNext()) {
            val prefix = iterator.next()
            val address = prefix.address()
            val length = prefix.prefix()
            runCatching { addAddress(address, length) }
                .onFailure { error ->
                    MobileDiagnosticLog.warn("sing_box_add_address_failed address=$address/$length error=${error.message}")
                }
        }
    }

    /**
     * Drains both iterators in order, ranges first and then addresses. Each route is added on its
     * own, so one bad prefix does not stop the rest.
     */
    private fun VpnService.Builder.addRoutes(
        rangeIterator: RoutePrefixIterator,
        addressIterator: RoutePrefixIterator,
    ) {
        while (rangeIterator.hasNext()) {
            val prefix = rangeIterator.next()
            val address = prefix.address()
            val length = prefix.prefix()
            runCatching {
                addRoute(address, length)
                MobileDiagnosticLog.info("sing_box_add_route route=$address/$length")
            }.onFailure { error ->
                MobileDiagnosticLog.warn("sing_box_add_route_failed route=$address/$length error=${error.message}")
            }
        }
        while (addressIterator.hasNext()) {
            val prefix = addressIterator.next()
            val address = prefix.address()
            val length = prefix.prefix()
            runCatching {
                addRoute(address, length)
                MobileDiagnosticLog.info("sing_box_add_route route=$address/$length")
            }.onFailure { error ->
                MobileDiagnosticLog.warn("sing_box_add_route_failed route=$address/$length error=${error.message}")
            }
        }
    }

    private fun VpnService.Builder.addRequiredDefaultRoutes() {
        listOf("0.0.0.0" to 0).forEach { (address, length) ->
            runCatching {
                addRoute(address, length)
                MobileDiagnosticLog.info("sing_box_add_required_default_route route=$address/$length")
            }.onFailure { error ->
                MobileDiagnosticLog.warn("sing_box_add_required_default_route_failed route=$address/$length error=${error.message}")
            }
        }
    }

    private fun VpnService.Builder.addDnsServers(
        dnsServerAddress: StringBox,
    ) {
        // Fixed resolvers are used regardless of the address libbox suggests.
        listOf("1.1.1.1", "9.9.9.9").forEach { server ->
            runCatching { addDnsServer(server) }
                .onFailure { error ->
                    MobileDiagnosticLog.warn("sing_box_add_dns_failed server=$server error=${error.message}")
                }
        }
    }

    /**
     * A blank name, an unknown interface or a lookup exception all give 0.
     */
    private fun interfaceIndex(name: String): Int =
        if (name.isBlank()) 0 else runCatching { NetworkInterface.getByName(name)?.index ?: 0 }.getOrDefault(0)

    /**
     * Strips surrounding whitespace, brackets and any %scope before parsing; for example,
     * "[fe80::1%wlan0]" becomes fe80::1. A literal address is parsed without a lookup, but a
     * hostname would be resolved.
     */
    private fun inetSocketAddress(address: String, port: Int): InetSocketAddress =
        InetSocketAddress(
            InetAddress.getByName(address.trim().removePrefix("[").removeSuffix("]").substringBefore('%')),
            port,
        )

    /**
     * Owner with uid -1 and empty fields, returned in every case where the real owner is unknown.
     */
    private fun unknownConnectionOwner(): ConnectionOwner =
        ConnectionOwner().apply {
            setUserId(-1)
            setUserName("")
            setProcessPath("")
            setAndroidPackageNames(ListStringIterator(emptyList()))
        }

    /**
     * Drains the iterator into a list. The iterator is consumed by this and cannot be read again.
     */
    private fun StringIterator.iterateStrings(): List<String> =
        buildList {
            while (hasNext()) {
                add(next())
            }
        }
}
