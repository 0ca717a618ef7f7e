/*
 * Runs a sing-box VPN dataplane over local SOCKS servers. start() opens six local SOCKS servers,
 * each with its own route choice, and builds a config from their ports. It checks that config,
 * then hands it to a libbox command server tied to an Android platform wrapper. The shared started
 * flag lets each start and stop run once per cycle, and any failure inside start's try block calls
 * stop to undo partial work before rethrowing. When the profile enables entry native UDP and a
 * probe is given, a background task keeps retesting UDP and records each result in udpPath, which
 * every SOCKS server reads for new flows.
 */
package com.allalia.mobile.app

import android.net.VpnService
import com.allalia.mobile.ImportedConnectionProfile
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import java.net.DatagramSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.SocketFactory

/**
 * Owns one dataplane lifetime; the socket-protect callbacks, factory, network choice and failure
 * callback are handed unchanged to each local SOCKS server.
 */
class SingBoxDataplaneEngine(
    private val vpnService: VpnService,
    private val androidPackageName: String,
    private val profile: ImportedConnectionProfile,
    private val entrySessionId: String,
    private val exitSessionId: String?,
    private val protectSocket: (Socket) -> Unit,
    private val protectDatagramSocket: (DatagramSocket) -> Unit,
    private val socketFactory: SocketFactory? = null,
    private val underlyingNetwork: UnderlyingNetworkSelection? = null,
    private val nativeUdpAvailable: Boolean = false,
    private val nativeUdpProbe: (() -> Boolean)? = null,
    private val onDataPlaneFailure: (String) -> Unit = {},
    private val statusPublisher: (String) -> Unit,
) {
    // Filled in start order by startLocalSocks; a server is added before its start() runs, so stop
    // also stops one whose start threw.
    private val localSocksServers = mutableListOf<AllaLiaLocalSocksServer>()
    // Guards start and stop against repeats, and lets probe tasks drop results that arrive after
    // stop.
    private val started = AtomicBoolean(false)
    // Shared with every SOCKS server through a lambda, so a probe result changes the UDP path for
    // new flows without restarting any server.
    private val udpPath = UdpPathAvailability(nativeUdpAvailable)
    // A var because stop shuts the executor down and a later start needs a fresh one.
    private var udpProbeExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var commandServer: CommandServer? = null
    private var androidPlatform: SingBoxAndroidPlatform? = null
    // Set in start, may be replaced by the UDP DNS variant in checkedConfig, and cleared in stop.
    private var configJson: String? = null

    fun start() {
        // A second call while running returns without doing anything.
        if (!started.compareAndSet(false, true)) return
        if (!isLibboxAvailable()) {
            throw IllegalStateException(
                "sing-box libbox.aar is not present. Build it into android/app/libs/libbox.aar first.",
            )
        }
        // Process-wide setup that does real work only on the first call in the process.
        setupLibbox(vpnService)

        try {
            // A null route marks the auto server; the bank server differs from ru-single only by
            // allowing direct fallback.
            val autoPort = startLocalSocks("allalia-auto", route = null)
            val directPort = startLocalSocks("allalia-direct", RouteAction.DIRECT)
            val ruSinglePort = startLocalSocks("allalia-ru-single", RouteAction.RU_SINGLE)
            val ruBankPort = startLocalSocks("allalia-ru-bank", RouteAction.RU_SINGLE, allowDirectFallback = true)
            val foreignDoublePort = startLocalSocks("allalia-foreign-double", RouteAction.FOREIGN_DOUBLE)
            val foreignSinglePort = startLocalSocks("allalia-foreign-single", RouteAction.FOREIGN_SINGLE)
            val outbounds =
                SingBoxLocalOutbounds(
                    autoSocksPort = autoPort,
                    directSocksPort = directPort,
                    ruSingleSocksPort = ruSinglePort,
                    ruBankSocksPort = ruBankPort,
                    foreignDoubleSocksPort = foreignDoublePort,
                    foreignSingleSocksPort = foreignSinglePort,
                )
            configJson =
                SingBoxConfigBuilder
                    .build(
                        packageName = androidPackageName,
                        outbounds = outbounds,
                        useDoh = true,
                    )
            MobileDiagnosticLog.info("sing_box_check_config_start")
            // May swap configJson for the UDP DNS variant; the returned string is the one the
            // service is given.
            val config = checkedConfig(outbounds)
            MobileDiagnosticLog.info("sing_box_config_ready bytes=${config.length} sha256=${config.sha256Short()}")
            MobileDiagnosticLog.info("sing_box_new_command_server_start")
            // Stored before the command server exists, so stop can force-close its TUN even if a
            // later step throws.
            val platform = SingBoxAndroidPlatform(vpnService, underlyingNetwork).also {
                androidPlatform = it
            }
            val server =
                Libbox.newCommandServer(
                    SingBoxCommandHandler(statusPublisher),
                    platform,
                )
            MobileDiagnosticLog.info("sing_box_new_command_server_ok")
            commandServer = server
            MobileDiagnosticLog.info("sing_box_command_server_start")
            // The server is started before startOrReloadService hands it the config.
            server.start()
            MobileDiagnosticLog.info("sing_box_command_server_ok")
            MobileDiagnosticLog.info("sing_box_service_start")
            server.startOrReloadService(
                config,
                OverrideOptions().apply {
                    autoRedirect = false
                    // Keeps this app's own package out of the tunnel.
                    excludePackage = ListStringIterator(listOf(androidPackageName))
                },
            )
            MobileDiagnosticLog.info("sing_box_service_ok")
            val entryProbe = nativeUdpProbe
            // Without the profile flag or a probe, udpPath keeps the value it was built with from
            // nativeUdpAvailable.
            if (profile.entryNativeUdpEnabled && entryProbe != null) {
                // The first probe runs after 5 s. Each later probe runs 15 s after the previous
                // one finishes, so probes never overlap. A probe that throws counts as a failure.
                // stop() shuts the executor down, so a restart gets a fresh one.
                if (udpProbeExecutor.isShutdown) udpProbeExecutor = Executors.newSingleThreadScheduledExecutor()
                udpProbeExecutor.scheduleWithFixedDelay(
                    {
                        // Skips the probe entirely once stop has run.
                        if (!started.get()) return@scheduleWithFixedDelay
                        // A probe that throws is recorded as false.
                        val success = runCatching { entryProbe() }.getOrDefault(false)
                        // Checked again because stop can run while a probe is in flight; this
                        // keeps a stale result from being recorded.
                        if (!started.get()) return@scheduleWithFixedDelay
                        val previous = udpPath.available
                        // record returns the availability now used for new flows, which may differ
                        // from previous.
                        val current = udpPath.record(success)
                        MobileDiagnosticLog.info(
                            "udp_path_recheck success=$success native_for_new_flows=$current changed=${previous != current}",
                        )
                    },
                    5,
                    15,
                    TimeUnit.SECONDS,
                )
            }
            statusPublisher("sing-box dataplane active.")
            MobileDiagnosticLog.info(
                "sing_box_dataplane_started auto=$autoPort direct=$directPort ru_single=$ruSinglePort ru_bank=$ruBankPort foreign_double=$foreignDoublePort foreign_single=$foreignSinglePort",
            )
        } catch (exception: Exception) {
            // started is still true here, so stop really runs and releases whatever was created.
            stop()
            throw exception
        }
    }

    fun stop() {
        // Only one of any concurrent calls proceeds; stop before start is a no-op.
        if (!started.compareAndSet(true, false)) return
        // shutdownNow also interrupts a probe in progress.
        udpProbeExecutor.shutdownNow()
        // A failure is logged and not thrown, so the later teardown steps still run.
        runCatching { commandServer?.closeService() }
            .onSuccess { MobileDiagnosticLog.info("sing_box_close_service_ok") }
            .onFailure {
                MobileDiagnosticLog.warn("sing_box_close_service_failed ${it.message ?: it.javaClass.simpleName}")
            }
        // Runs after closeService, whether or not that call succeeded.
        androidPlatform?.forceCloseTun()
        runCatching { commandServer?.close() }
            .onSuccess { MobileDiagnosticLog.info("sing_box_command_server_closed") }
            .onFailure {
                MobileDiagnosticLog.warn("sing_box_command_server_close_failed ${it.message ?: it.javaClass.simpleName}")
            }
        // Cleared so the next start builds a new server and platform.
        commandServer = null
        androidPlatform = null
        localSocksServers.forEach { it.stop() }
        localSocksServers.clear()
        configJson = null
        MobileDiagnosticLog.info("sing_box_dataplane_stopped")
    }

    fun currentConfigJson(): String? = configJson

    private fun checkedConfig(outbounds: SingBoxLocalOutbounds): String {
        // start assigns configJson before calling this, so the check passes on that path.
        val dohConfig = checkNotNull(configJson) { "sing-box config was not created." }
        val dohCheck = runCatching { Libbox.checkConfig(dohConfig) }
        if (dohCheck.isSuccess) {
            MobileDiagnosticLog.info("sing_box_check_config_ok dns=doh")
            return dohConfig
        }
        dohCheck.exceptionOrNull()?.let {
            MobileDiagnosticLog.warn("sing_box_check_config_doh_failed ${it.message ?: it.javaClass.simpleName}")
        }

        // Rebuild with plain UDP DNS when the DoH config is rejected.
        val fallbackConfig =
            SingBoxConfigBuilder
                .build(
                    packageName = androidPackageName,
                    outbounds = outbounds,
                    useDoh = false,
                )
        // Not wrapped in runCatching: if the fallback is rejected too, the exception reaches
        // start, which stops and rethrows.
        Libbox.checkConfig(fallbackConfig)
        // Overwritten so currentConfigJson reports the config actually handed to the service.
        configJson = fallbackConfig
        MobileDiagnosticLog.info("sing_box_check_config_ok dns=udp_fallback")
        return fallbackConfig
    }

    private fun startLocalSocks(
        name: String,
        route: RouteAction?,
        allowDirectFallback: Boolean = false,
    ): Int {
        val server =
            AllaLiaLocalSocksServer(
                name = name,
                route = route,
                profile = profile,
                entrySessionId = entrySessionId,
                exitSessionId = exitSessionId,
                protectSocket = protectSocket,
                protectDatagramSocket = protectDatagramSocket,
                socketFactory = socketFactory,
                underlyingNetwork = underlyingNetwork,
                nativeUdpAvailable = { udpPath.available },
                onDataPlaneFailure = onDataPlaneFailure,
                allowDirectFallback = allowDirectFallback,
            )
        localSocksServers += server
        // Returns the port the server listens on, which goes into SingBoxLocalOutbounds.
        return server.start()
    }

    companion object {
        /**
         * Process-wide and never reset by stop, so later engines skip setup even with a different
         * VpnService.
         */
        private val setupDone = AtomicBoolean(false)

        /**
         * Only checks that the class can be loaded.
         */
        fun isLibboxAvailable(): Boolean =
            runCatching {
                Class.forName("io.nekohasekai.libbox.Libbox")
            }.isSuccess

        private fun setupLibbox(vpnService: VpnService) {
            if (!setupDone.compareAndSet(false, true)) return
            // Base and working dirs go under filesDir, and the temp dir under cacheDir, each in a
            // sing-box subfolder.
            val baseDir = vpnService.filesDir.resolve("sing-box").apply { mkdirs() }
            val workingDir = baseDir.resolve("work").apply { mkdirs() }
            val tempDir = vpnService.cacheDir.resolve("sing-box").apply { mkdirs() }
            Libbox.setup(
                SetupOptions().apply {
                    basePath = baseDir.absolutePath
                    workingPath = workingDir.absolutePath
                    tempPath = tempDir.absolutePath
                    fixAndroidStack = false
                    commandServerListenPort = 0
                    commandServerSecret = ""
                    logMaxLines = 1_200
                    debug = false
                },
            )
            MobileDiagnosticLog.info("sing_box_setup_done base=${baseDir.absolutePath}")
        }
    }
}

/**
 * Gives 16 hex chars from the first 8 SHA-256 bytes, so logs can tell configs apart without
 * printing them; masking turns a byte of -1 into 255, formatted as "ff".
 */
private fun String.sha256Short(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
    return digest.take(8).joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
