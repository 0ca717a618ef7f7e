/*
 * Runs the app's VPN as an Android foreground service. A start or resume command loads the saved
 * connection code and picks a physical network. It then tries entry strategies in order until one
 * opens a control session that passes an HTTP check through the relay mux, optionally opens an
 * exit control session, and hands both session ids to a sing-box dataplane engine. Every startup
 * attempt and delayed restart runs on the single tunnelExecutor, so attempts never overlap; the
 * stopping, restartScheduled and lifecycleAttemptInProgress flags stop callbacks on other threads
 * from starting or restarting out of turn. While the tunnel runs, the network callback and
 * dataplane failure reports can trigger restarts or route recovery, and a periodic health thread
 * logs HTTP checks. Route recovery prepares a reserve session on another executor and passes it to
 * the next startup through pendingRoute, while cleanupResources bumps recoveryGeneration so
 * recovery work from an older tunnel stops.
 */
package com.allalia.mobile.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.allalia.mobile.ConnectionCodeParser
import com.allalia.mobile.ImportedConnectionProfile
import com.allalia.mobile.PersistedProfileStore
import com.allalia.mobile.R

import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Instant
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import javax.net.SocketFactory

import org.json.JSONObject

/**
 * Fields are read and written from the tunnel executor, the recovery and reserve executors,
 * ConnectivityManager callbacks and the health thread. Flags are therefore atomics, and the
 * dataplane failure bookkeeping is guarded by synchronizing on dataPlaneFailureCount.
 */
class AllaLiaVpnService : VpnService() {
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * Volatile because stillOwned reads it on recovery threads and compares it by identity to tell
     * whether the session a recovery started with is still the live one.
     */
    @Volatile private var controlSession: AndroidRelayControlSession? = null
    private var exitControlSession: AndroidRelayControlSession? = null
    private var packetTunnelEngine: AndroidPacketTunnelEngine? = null

    private var singBoxDataplaneEngine: SingBoxDataplaneEngine? = null
    private var packetTunnelSingle: AndroidRelayPacketTunnelSession? = null
    private var packetTunnelDouble: AndroidRelayPacketTunnelSession? = null
    private var activeProfile: ImportedConnectionProfile? = null
    /**
     * The physical network chosen by the current startup; markActiveStrategyFailure and
     * requestRouteRecovery return early while it is null.
     */
    private var selectedUnderlyingNetwork: UnderlyingNetworkSelection? = null
    private var networkMonitor: ConnectivityManager.NetworkCallback? = null
    private var runtimeHealthThread: Thread? = null
    /**
     * Time of the last failure counted under burst deduplication; 0 means none yet, and
     * cleanupResources resets it.
     */
    @Volatile private var lastDataPlaneFailureBurstAt: Long = 0L
    /**
     * Start of the current 30 s failure window; 0 means no window is open, so the next failure
     * opens one.
     */
    @Volatile private var dataPlaneFailureWindowStartedAt: Long = 0L
    /**
     * Runs lifecycle attempts and queued restarts one at a time, so a restart task always runs
     * after the attempt before it has finished.
     */
    private val tunnelExecutor = Executors.newSingleThreadExecutor()
    /**
     * Runs one runRouteRecovery at a time; recoveryInProgress also stops a second one from being
     * queued.
     */
    private val recoveryExecutor = Executors.newSingleThreadExecutor()
    /**
     * Runs prepareReserveRoute so the reserve session is built while the recovery thread checks
     * the primary route.
     */
    private val reserveExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set by requestRouteRecovery and cleared only in runRouteRecovery's finally block.
     */
    private val recoveryInProgress = AtomicBoolean(false)
    /**
     * Hand-off slot for a prepared reserve route; getAndSet moves ownership, and whoever takes the
     * route must adopt or close its session.
     */
    private val pendingRoute = AtomicReference<PreparedRoute?>(null)
    /**
     * Makes the generation bump in cleanupResources and the replace decision in runRouteRecovery
     * mutually exclusive, so a recovery can never commit a reserve after a teardown has begun.
     */
    private val recoveryCommitLock = Any()
    /**
     * Incremented on every cleanup; a recovery captures the value at request time and aborts once
     * it differs.
     */
    private val recoveryGeneration = AtomicInteger(0)
    /**
     * Set by stop, pause, failure stop and onDestroy; only START, RESUME and RECONNECT commands
     * clear it. Every background path checks it before acting.
     */
    private val stopping = AtomicBoolean(false)
    /**
     * Once a path has published a final Error, Stopping or Idle status, this stops onDestroy from
     * overwriting it with a generic Idle.
     */
    private val terminalStatusPublished = AtomicBoolean(false)
    /**
     * Ensures at most one delayed restart is queued; the restart task clears it just before
     * calling startTunnelLifecycle.
     */
    private val restartScheduled = AtomicBoolean(false)
    /**
     * Set at the top of startTunnelLifecycle and cleared in the worker's finally block, even on
     * early returns.
     */
    private val lifecycleAttemptInProgress = AtomicBoolean(false)
    /**
     * Starts true so no health loop is considered running until startRuntimeHealthMonitor clears
     * it.
     */
    private val runtimeHealthStop = AtomicBoolean(true)
    private val dataPlaneFailureCount = AtomicInteger(0)
    private val restartAttempt = AtomicInteger(0)
    /**
     * Maps an endpoint-scoped failure key to the time it last counted, so each endpoint counts at
     * most once per failure window.
     */
    private val endpointFailureTimes = LinkedHashMap<String, Long>()
    /**
     * The last signature seen by the network callback; a change is only acted on when it differs
     * from this value.
     */
    @Volatile private var lastNetworkSignature: String = ""

    override fun onCreate() {
        super.onCreate()
        // The local desync engine is initialised once per service instance; cleanupResources stops
        // it at every teardown.
        LocalDesyncEngine.init(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent means Android recreated the sticky service. The persisted desired flag
        // then chooses RESUME, or START when the VPN was not desired. Both branches below behave
        // the same apart from the log text.
        val action = intent?.action ?: if (AllaLiaVpnPersistence.isDesired(this)) {
            ACTION_RESUME
        } else {
            ACTION_START
        }
        // The source tag only feeds the diagnostic log: sticky restarts are labelled explicitly,
        // and senders that pass no extra show as unspecified.
        val source = intent?.getStringExtra(EXTRA_COMMAND_SOURCE)
            ?: if (intent == null) "android_sticky_restart" else "unspecified"
        MobileDiagnosticLog.info(
            "service_on_start action=$action original=${intent?.action ?: "null"} source=$source start_id=$startId flags=$flags"
        )
        // This first pass only updates the persisted desire and the watchdog; RECONNECT and
        // unknown actions leave both unchanged.
        when (action) {
            ACTION_STOP,
            ACTION_PAUSE -> {
                AllaLiaVpnPersistence.setDesired(this, false)
                AllaLiaVpnWatchdog.cancel(this)
            }
            ACTION_START,
            ACTION_RESUME -> {
                AllaLiaVpnPersistence.setDesired(this, true)
                AllaLiaVpnWatchdog.schedule(this)
            }
        }
        return when (action) {
            // While the tunnel runs, reconnect goes through the restart path, which tears down and
            // starts again after the backoff delay. When idle, it clears the stop flags and starts
            // at once without resetting restartAttempt.
            ACTION_RECONNECT -> {
                if (tunnelActive.get()) {
                    scheduleTunnelRestart("VPN region changed")
                } else {
                    stopping.set(false)
                    terminalStatusPublished.set(false)
                    restartScheduled.set(false)
                    startTunnelLifecycle()
                }
                // Every branch returns START_STICKY, so Android may recreate the service with a
                // null intent, which the action selection above handles.
                START_STICKY
            }
            ACTION_START,
            ACTION_RESUME -> {
                // Clearing stopping before the duplicate check lets an attempt already under way
                // carry on instead of treating itself as cancelled.
                stopping.set(false)
                terminalStatusPublished.set(false)
                // A second start is ignored while a tunnel is active, an attempt is running, or a
                // restart is queued, so two startups never race for the same fields.
                if (tunnelActive.get() || lifecycleAttemptInProgress.get() || restartScheduled.get()) {
                    MobileDiagnosticLog.info(
                        "service_${if (action == ACTION_RESUME) "resume" else "start"}_ignored_already_running active=${tunnelActive.get()} starting=${lifecycleAttemptInProgress.get()} restart=${restartScheduled.get()}"
                    )
                } else {
                    // Resetting the attempt counter makes the first later restart wait only the
                    // base delay and makes the next startup fetch the user country again.
                    restartAttempt.set(0)
                    startTunnelLifecycle()
                }
                START_STICKY
            }
            ACTION_PAUSE -> {
                pauseTunnelLifecycle()
                START_STICKY
            }
            ACTION_STOP -> {
                stopTunnelLifecycle("VPN отключён.")
                START_STICKY
            }
            else -> {
                // Unknown actions only publish an error status; the tunnel and the stored desire
                // are left as they were.
                TunnelStatusBus.publish(
                    TunnelServiceStatus(
                        state = TunnelServiceState.Error,
                        message = "Не удалось выполнить действие VPN.",
                    ),
                )
                START_STICKY
            }
        }
    }

    override fun onDestroy() {
        // Setting stopping first makes callbacks fired during teardown return early instead of
        // scheduling restarts.
        stopping.set(true)
        cleanupResources()
        // shutdown still lets tasks already queued run, and those tasks check stopping before
        // doing anything.
        recoveryExecutor.shutdown()
        reserveExecutor.shutdown()
        tunnelExecutor.shutdown()
        super.onDestroy()
        // If the user still wants the VPN, for example when the system destroyed the service, the
        // watchdog is scheduled to bring it back; the stop, revoke and failure paths clear the
        // desire beforehand, so they skip this.
        if (AllaLiaVpnPersistence.isDesired(this)) AllaLiaVpnWatchdog.schedule(this)
        // Only publish Idle when no stop, pause or error path has already published a final
        // status.
        if (!terminalStatusPublished.get()) {
            TunnelStatusBus.publish(
                TunnelServiceStatus(
                    state = TunnelServiceState.Idle,
                    message = "VPN отключён.",
                ),
            )
        }
    }

    override fun onRevoke() {
        MobileDiagnosticLog.warn("vpn_permission_revoked")
        // Clearing the desire before stopping keeps onDestroy from rescheduling the watchdog after
        // revocation.
        AllaLiaVpnPersistence.setDesired(this, false)
        AllaLiaVpnWatchdog.cancel(this)
        stopTunnelLifecycle("Разрешение VPN отозвано.")
        super.onRevoke()
    }

    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    /**
     * With preservePrepared true, a reserve route waiting in pendingRoute survives so the next
     * startup can adopt it; otherwise its session is closed here. The generation bump and the slot
     * change happen under recoveryCommitLock, so a running recovery sees either the old tunnel or
     * the torn-down one, never half of each.
     */
    private fun cleanupResources(preservePrepared: Boolean = false) {
        synchronized(recoveryCommitLock) {
            recoveryGeneration.incrementAndGet()
            if (!preservePrepared) AndroidRelayTransport.closeControlSession(pendingRoute.getAndSet(null)?.session)
        }
        MobileDiagnosticLog.info("cleanup_resources")
        // Cleared before any session closes, so failure callbacks raised by the closing sessions
        // no longer request route recovery.
        tunnelActive.set(false)
        stopRuntimeHealthMonitor()
        stopNetworkMonitor()
        // Engines stop before the tun descriptor and the relay sessions they were built on are
        // closed.
        singBoxDataplaneEngine?.stop()
        singBoxDataplaneEngine = null
        packetTunnelEngine?.stop()
        packetTunnelEngine = null
        runCatching { tunInterface?.close() }
        tunInterface = null
        AndroidRelayTransport.closePacketTunnelSession(packetTunnelSingle)
        packetTunnelSingle = null
        AndroidRelayTransport.closePacketTunnelSession(packetTunnelDouble)
        packetTunnelDouble = null
        AndroidRelayTransport.closeControlSession(exitControlSession)
        exitControlSession = null
        AndroidRelayTransport.closeControlSession(controlSession)
        controlSession = null
        LocalDesyncEngine.stop()
        activeStrategy = null
        activeProfile = null
        selectedUnderlyingNetwork = null
        // Resets failure tracking under the same monitor recordDataPlaneFailure holds, so a
        // concurrent failure report cannot see a half-reset window.
        synchronized(dataPlaneFailureCount) {
            dataPlaneFailureCount.set(0)
            dataPlaneFailureWindowStartedAt = 0L
            lastDataPlaneFailureBurstAt = 0L
            endpointFailureTimes.clear()
        }
    }

    /**
     * Tries each country probe in order and keeps the first non-blank country code, which it
     * stores in RoutePolicy before returning. A probe that throws or returns no country is logged
     * and the next one is tried. If every probe fails, whatever country RoutePolicy already holds
     * is kept. Each probe allows 3 s to connect and 3 s per read.
     */
    private fun fetchUserCountry() {
        MobileDiagnosticLog.info("fetch_user_country_start")

        val providers = listOf(
            CountryProbe("https://ipinfo.io/json", "", "country"),
            CountryProbe("", "", "country_code"),
            CountryProbe("https://api.country.is/", "", "country"),
        )

        for (provider in providers) {
            try {
                val connection = AndroidNetworkBinder.openHttpConnection(this, URL(provider.url))
                connection.setRequestProperty("User-Agent", "curl/7.68.0")
                connection.connectTimeout = 3000
                connection.readTimeout = 3000

                // The connection is disconnected even when reading the body throws.
                val text = try {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    connection.disconnect()
                }
                val json = JSONObject(text)
                // A missing key yields an empty string, so that probe falls through to the next;
                // upper-casing makes "ru" and "RU" compare equal.
                val country = json.optString(provider.countryKey, "").uppercase(Locale.ROOT)
                val ip = json.optString(provider.ipKey, "unknown")

                if (country.isNotBlank()) {
                    RoutePolicy.setDetectedCountry(country)
                    MobileDiagnosticLog.info(
                        "fetch_user_country_ok provider=${provider.url}$ip country=$country",
                    )
                    return
                }
            } catch (error: Exception) {
                val reason = error.message ?: error.javaClass.simpleName
                MobileDiagnosticLog.warn(
                    "fetch_user_country_probe_failed provider=${provider.url} error=$reason",
                )
            }
        }

        val fallback = RoutePolicy.userCountry
        MobileDiagnosticLog.warn(
            "fetch_user_country_failed keep=${fallback ?: "none"}",
        )
    }

    private var activeStrategy: MobileEntryStrategy? = null
    /**
     * Runs on the caller's thread only long enough to claim the attempt flag, enter the foreground
     * with a starting notification and publish Starting; everything slow happens on
     * tunnelExecutor. A second call while an attempt is running is logged and dropped.
     */
    private fun startTunnelLifecycle() {
        if (!lifecycleAttemptInProgress.compareAndSet(false, true)) {
            MobileDiagnosticLog.info("tunnel_lifecycle_start_ignored_already_in_progress")
            return
        }
        ensureNotificationChannel()
        val startingText = getString(R.string.vpn_starting)
        // On API 34 and above a foreground service must pass its type, here special use; older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                buildNotification(startingText, paused = false),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, buildNotification(startingText, paused = false))
        }
        TunnelStatusBus.publish(
            TunnelServiceStatus(
                state = TunnelServiceState.Starting,
                message = "VPN подключается.",
            ),
        )

        // Runs on the tunnel executor so it cannot overlap another attempt or a queued restart
        // task.
        tunnelExecutor.execute {
            try {
                MobileDiagnosticLog.info("tunnel_lifecycle_thread_start")

                RoutePolicy.init(
                    applicationContext,
                )
                // The country lookup runs on a first attempt or when no country is known;
                // reconnect attempts reuse the cached value to save the network round trips.
                if (restartAttempt.get() == 0 || RoutePolicy.userCountry == null) fetchUserCountry() else MobileDiagnosticLog.info("fetch_user_country_skipped_during_reconnect cached=${RoutePolicy.userCountry}")

                val profileStore = PersistedProfileStore(SecureProfilePreferences.open(applicationContext))
                // Without a saved profile the failure is final: the Error status is marked
                // terminal and the service stops and clears the stored desire.
                val record = profileStore.read() ?: run {
                    MobileDiagnosticLog.warn("no_saved_profile")
                    terminalStatusPublished.set(true)

                    TunnelStatusBus.publish(
                        TunnelServiceStatus(
                            state = TunnelServiceState.Error,
                            message = "Не найден сохранённый ключ Android.",
                        ),
                    )

                    stopSelfAfterFailure()
                    return@execute
                }

                // Stop is checked between slow steps, so a STOP that arrives mid-startup prevents
                // further sessions from being opened.
                if (stopping.get()) return@execute
                var profile = ConnectionCodeParser.parseAndroidProfile(record.connectionCode)
                val expiresAt = profile.accessValidUntil
                // An unparseable expiry counts as not expired, and an expiry equal to now counts
                // as expired. For example, with now at 12:00:00Z, "12:00:00Z" stops the service,
                // while "12:00:01Z" or garbage text lets startup continue.
                if (expiresAt != null && runCatching { !Instant.parse(expiresAt).isAfter(Instant.now()) }.getOrDefault(false)) {
                    TunnelStatusBus.publish(
                        TunnelServiceStatus(
                            state = TunnelServiceState.Error,
                            message = "Срок действия ключа закончился. Получите и добавьте новый ключ.",
                        ),
                    )
                    stopSelfAfterFailure()
                    return@execute
                }

                MobileDiagnosticLog.info(
                    "profile_loaded id=${profile.profileId} " +
                        "entry=${profile.entry.controlHost}:${profile.entry.controlPort}/${profile.entry.dataPort} " +
                        "exit=${profile.exit.controlHost}:${profile.exit.controlPort}/${profile.exit.dataPort}",
                )
                // Tears down the previous tunnel but keeps any pendingRoute for adoption below;
                // the generation bump also aborts recoveries left over from that tunnel.
                cleanupResources(preservePrepared = true)
                if (stopping.get()) return@execute
                // A debug override replaces the restricted-network probe with a synthetic
                // assessment: force-fallbacks-only reports the network as restricted, and
                // validation is read from the network signature text.
                val entryCandidateMode = readEntryCandidateMode()
                // Throwing here sends the attempt to the outer catch, where
                // TunnelStartupFailurePolicy decides between a backoff restart and a final error.
                val underlyingNetwork = AndroidNetworkBinder.select(this)
                    ?: throw IllegalStateException("No usable physical network is available.")
                selectedUnderlyingNetwork = underlyingNetwork
                val cellularActive = underlyingNetwork.cellular
                val networkSignature = underlyingNetwork.signature
                val relaySocketFactory = underlyingNetwork.socketFactory
                val networkAssessment =
                    if (entryCandidateMode == EntryCandidateMode.Normal) {
                        RestrictedNetworkDetector.assess(applicationContext, underlyingNetwork)
                    } else {
                        RestrictedNetworkAssessment(
                            restrictedLikely = entryCandidateMode == EntryCandidateMode.ForceFallbacksOnly,
                            validated = networkSignature.contains("validated=true"),
                            captivePortal = false,
                            successfulProbes = 0,
                            totalProbes = 0,
                            reason = "debug_override_$entryCandidateMode",
                        )
                    }
                MobileDiagnosticLog.info(
                    "restricted_network_assessment restricted=${networkAssessment.restrictedLikely} " +
                        "validated=${networkAssessment.validated} captive=${networkAssessment.captivePortal} " +
                        "probes=${networkAssessment.successfulProbes}/${networkAssessment.totalProbes} " +
                        "reason=${networkAssessment.reason}",
                )
                // The returned list is in try order; the first strategy that passes every check
                // below becomes the active one.
                val strategies = MobileStrategyManager.strategies(
                    context = applicationContext,
                    base = profile,
                    networkKey = networkSignature,
                    cellular = cellularActive,
                    forceFallbacksAfterPlain =
                        entryCandidateMode == EntryCandidateMode.ForceFallbacksAfterPlain,
                    forceFallbacksOnly = entryCandidateMode == EntryCandidateMode.ForceFallbacksOnly,
                    restrictedNetworkLikely = networkAssessment.restrictedLikely,
                )
                MobileDiagnosticLog.info(
                    "entry_control_strategies total=${strategies.size} cellular=$cellularActive " +
                        "network=$networkSignature mode=$entryCandidateMode",
                )

                // The reserve is taken out of the slot exactly once. Adoption requires the same
                // physical network and connection code, the strategy still being offered with an
                // identical profile, no close since it was prepared, and an age the policy
                // accepts. An adopted session becomes controlSession, which makes the loop below
                // skip every strategy; a rejected one is closed.
                val reserveRoute = pendingRoute.getAndSet(null)
                if (reserveRoute != null && RouteRecoveryPolicy.canAdopt(
                        sameNetwork = reserveRoute.network.network == underlyingNetwork.network,
                        sameCode = reserveRoute.strategy.profile.codeToken == profile.codeToken,
                        eligible = strategies.any {
                            it.id == reserveRoute.strategy.id && it.profile == reserveRoute.strategy.profile
                        },
                        failed = reserveRoute.failed.get(),
                        ageMs = SystemClock.elapsedRealtime() - reserveRoute.createdAt,
                    )
                ) {
                    controlSession = reserveRoute.session
                    profile = reserveRoute.strategy.profile
                    activeStrategy = reserveRoute.strategy
                    activeProfile = profile
                    MobileStrategyManager.apply(reserveRoute.strategy)
                    MobileStrategyManager.rememberSuccess(
                        applicationContext,
                        profile.profileId,
                        networkSignature,
                        reserveRoute.strategy.id,
                    )
                    MobileDiagnosticLog.info("reserve_adopted strategy=${reserveRoute.strategy.id}")
                } else if (reserveRoute != null) {
                    AndroidRelayTransport.closeControlSession(reserveRoute.session)
                    MobileDiagnosticLog.info("reserve_discarded reason=stale_or_ineligible")
                }
                val strategyFailures = mutableListOf<String>()
                // Each strategy is applied globally before its session opens, so a failed
                // candidate must close its session and stop the desync engine before the next one
                // starts. Once controlSession is set, the remaining iterations return immediately.
                strategies.forEachIndexed { index, strategy ->
                    if (controlSession != null) return@forEachIndexed
                    val candidateProfile = strategy.profile
                    try {
                        MobileStrategyManager.apply(strategy)
                        MobileDiagnosticLog.info(
                            "entry_control_strategy index=${index}${strategy.id} source=${strategy.source} " +
                                "host=${candidateProfile.entry.controlHost}:${candidateProfile.entry.controlPort} " +
                                "data=${candidateProfile.entry.dataHost}:${candidateProfile.entry.dataPort} " +
                                "mode=${candidateProfile.transport.camouflage.mode} " +
                                "desync=${candidateProfile.transport.camouflage.desync.mode}",
                        )
                        // During startup tunnelActive is still false, so a close reported here
                        // counts as a strategy failure and schedules a restart.
                        controlSession = AndroidRelayTransport.openControlSession(
                            profile = candidateProfile,
                            protectSocket = { socket -> protect(socket) },
                            onControlClosed = { reason -> handleEntryControlFailure(reason) },
                            socketFactory = relaySocketFactory,
                        )
                        // An open control session alone does not count as success; an HTTP request
                        // must also pass through the entry mux, with one retry after 500 ms.
                        validateEntryMuxCandidateWithRetry(
                            profile = candidateProfile,
                            entrySessionId = controlSession!!.sessionId,
                            socketFactory = relaySocketFactory,
                        )
                        // A byedpi-mode strategy is rejected unless the local desync process is
                        // actually running.
                        if (
                            candidateProfile.transport.camouflage.desync.mode == "byedpi" &&
                            !LocalDesyncEngine.isByeDpiActive()
                        ) {
                            throw IllegalStateException(
                                "ByeDPI strategy connected without an active local desync process.",
                            )
                        }
                        // From here on, profile is the candidate's variant, so exit control, the
                        // UDP probe and the engine use that strategy's endpoints.
                        profile = candidateProfile
                        activeStrategy = strategy
                        activeProfile = candidateProfile
                        MobileStrategyManager.rememberSuccess(
                            applicationContext,
                            profile.profileId,
                            networkSignature,
                            strategy.id,
                        )
                    } catch (error: Exception) {
                        val reason = error.message ?: error.javaClass.simpleName
                        // Each failure is summarised as id/host:port/mode/desync followed by the
                        // reason; the summaries are joined with " | " in the exception thrown when
                        // every strategy fails.
                        strategyFailures += "${strategy.id}/${candidateProfile.entry.controlHost}:${candidateProfile.entry.controlPort}/" +
                            "${candidateProfile.transport.camouflage.mode}/${candidateProfile.transport.camouflage.desync.mode}: $reason"
                        MobileDiagnosticLog.warn(
                            "entry_control_strategy_failed index=$index${strategy.id} error=$reason",
                        )
                        AndroidRelayTransport.closeControlSession(controlSession)
                        controlSession = null
                        LocalDesyncEngine.stop()
                        // Success and failure are recorded per profile id, network signature and
                        // strategy id, which MobileStrategyManager can use when it builds later
                        // lists.
                        MobileStrategyManager.rememberFailure(
                            applicationContext,
                            profile.profileId,
                            networkSignature,
                            strategy.id,
                        )
                    }
                }
                // This also covers an empty strategy list.
                if (controlSession == null) {
                    throw IllegalStateException(
                        "All mobile entry endpoints failed: ${strategyFailures.joinToString(" | ")}",
                    )
                }
                MobileDiagnosticLog.info("entry_control_ready session=${controlSession?.sessionId}")
                if (stopping.get()) {
                    cleanupResources()
                    return@execute
                }

                // Exit control is opened only when the profile carries an exit token and the policy allows it.
                val shouldOpenExitControl = DirectExitControlPolicy.shouldOpen(RoutePolicy.isRussianUser())
                // Failing to open exit control is logged and startup continues without an exit
                // session id; once it is open, losing it schedules a full restart.
                if (profile.exitClientToken != null && shouldOpenExitControl) {
                    try {
                        exitControlSession = AndroidRelayTransport.openExitControlSession(
                            profile = profile,
                            protectSocket = { socket -> protect(socket) },
                            onControlClosed = { reason ->
                                scheduleTunnelRestart("exit control lost: $reason")
                            },
                            socketFactory = relaySocketFactory,
                        )
                        MobileDiagnosticLog.info("exit_control_ready session=${exitControlSession?.sessionId}")
                    } catch (error: Exception) {
                        MobileDiagnosticLog.warn(
                            "exit_control_failed ${error.message ?: error.javaClass.simpleName}",
                        )
                    }
                } else if (profile.exitClientToken != null) {
                    MobileDiagnosticLog.info("exit_control_skipped reason=russian_two_hop_routing")
                }

                if (stopping.get()) {
                    cleanupResources()
                    return@execute
                }
                // The check runs after the relay sessions are open; throwing sends them to the
                // outer catch.
                if (!SingBoxDataplaneEngine.isLibboxAvailable()) {
                    throw IllegalStateException(
                        "sing-box libbox is not packaged into this APK.",
                    )
                }
                // Captured once so the engine's later UDP re-probes use this startup's session id
                // rather than whatever controlSession holds at that time.
                val entrySessionId = controlSession!!.sessionId
                // The startup probe result seeds the engine, which can run the nativeUdpProbe
                // lambda again later.
                val udpAvailable = probeNativeUdp(
                    profile = profile,
                    entrySessionId = controlSession!!.sessionId,
                    underlyingNetwork = underlyingNetwork,
                )
                try {
                    val engine = SingBoxDataplaneEngine(
                        vpnService = this,
                        androidPackageName = packageName,
                        profile = profile,
                        entrySessionId = controlSession!!.sessionId,
                        exitSessionId = exitControlSession?.sessionId,
                        protectSocket = { socket -> protect(socket) },
                        protectDatagramSocket = { socket -> protect(socket) },
                        socketFactory = relaySocketFactory,
                        underlyingNetwork = underlyingNetwork,
                        nativeUdpAvailable = udpAvailable,
                        nativeUdpProbe = {
                            probeNativeUdp(
                                profile = profile,
                                entrySessionId = entrySessionId,
                                underlyingNetwork = underlyingNetwork,
                            )
                        },
                        onDataPlaneFailure = { reason -> recordDataPlaneFailure(reason) },
                        statusPublisher = { status ->
                            val display = TunnelPublicDisplayPolicy.connected(activeStrategy?.regionName, activeStrategy?.id)
                            // A stop that lands while the engine starts keeps its own status.
                            if (!stopping.get()) TunnelStatusBus.publish(
                                TunnelServiceStatus(
                                    state = TunnelServiceState.Running,
                                    message = status,
                                    entryTarget = display.entryLabel,
                                    exitTarget = display.exitLabel,
                                ),
                            )
                            MobileDiagnosticLog.info("sing_box_status $status")
                        },
                    )

                    // The engine is stored only after start returns; a stop that landed meanwhile
                    // is handled right after.
                    engine.start()
                    singBoxDataplaneEngine = engine
                    if (stopping.get()) {
                        cleanupResources()
                        return@execute
                    }
                    // From here on, entry control failures go to route recovery instead of being
                    // treated as startup failures, and dataplane failures start counting.
                    tunnelActive.set(true)
                    // A successful start resets the backoff so the next restart waits only the
                    // base delay.
                    restartAttempt.set(0)
                    startNetworkMonitor()
                    // The health monitor gets this startup's session id, factory and strategy as
                    // fixed values.
                    startRuntimeHealthMonitor(profile, controlSession!!.sessionId, relaySocketFactory, activeStrategy ?: throw IllegalStateException("Active mobile strategy is missing."), networkSignature)
                    AllaLiaVpnWatchdog.schedule(this)
                    val display = TunnelPublicDisplayPolicy.connected(activeStrategy?.regionName, activeStrategy?.id)
                    TunnelStatusBus.publish(
                        TunnelServiceStatus(
                            state = TunnelServiceState.Running,
                            message = display.statusMessage,
                            entryTarget = display.entryLabel,
                            exitTarget = display.exitLabel,
                        ),
                    )

                    notifyVpnStatus(getString(R.string.vpn_running), paused = false)
                } catch (error: Exception) {
                    MobileDiagnosticLog.error("sing_box_dataplane_failed", error)
                    singBoxDataplaneEngine?.stop()
                    singBoxDataplaneEngine = null
                    throw error
                }
            } catch (error: Exception) {
                // A stop that arrived during the attempt ends it silently. Retryable errors
                // publish Starting and schedule a backoff restart; any other error publishes a
                // final error and stops the service.
                MobileDiagnosticLog.error("tunnel_lifecycle_failed", error)
                if (stopping.get()) return@execute
                if (TunnelStartupFailurePolicy.isRetryable(error)) {
                    TunnelStatusBus.publish(
                        TunnelServiceStatus(
                            state = TunnelServiceState.Starting,
                            message = "Связь прервалась. Переподключаю VPN...",
                        ),
                    )
                    scheduleTunnelRestart("startup failed: ${error.message ?: error.javaClass.simpleName}")
                } else {
                    terminalStatusPublished.set(true)
                    TunnelStatusBus.publish(TunnelServiceStatus(TunnelServiceState.Error, TunnelStartupFailurePolicy.userMessage(error)))
                    stopSelfAfterFailure()
                }
            } finally {
                // Because the restart task is queued on this same single-thread executor, it runs
                // only after this flag is cleared, so its startTunnelLifecycle call can claim the
                // attempt.
                lifecycleAttemptInProgress.set(false)
            }
        }
    }

    /**
     * The stored desire is left as set by the caller. Clearing restartScheduled keeps a queued
     * restart task from being skipped through its flag check, and that task still sees stopping
     * and does not start.
     */
    private fun stopTunnelLifecycle(message: String) {
        MobileDiagnosticLog.info("stop_tunnel_lifecycle $message")
        stopping.set(true)
        restartScheduled.set(false)
        cleanupResources()
        terminalStatusPublished.set(true)
        TunnelStatusBus.publish(
            TunnelServiceStatus(state = TunnelServiceState.Stopping, message = message),
        )
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Callers publish their own status first. Clearing the desire keeps the watchdog and sticky
     * restarts from retrying a failure that needs the user's action.
     */
    private fun stopSelfAfterFailure() {
        MobileDiagnosticLog.info("stop_self_after_failure")
        AllaLiaVpnPersistence.setDesired(this, false)
        AllaLiaVpnWatchdog.cancel(this)
        stopping.set(true)
        restartScheduled.set(false)
        cleanupResources()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Unlike stop, the service stays in the foreground, showing a paused notification whose action
     * sends RESUME; onStartCommand has already cleared the desire.
     */
    private fun pauseTunnelLifecycle() {
        MobileDiagnosticLog.info("pause_tunnel_lifecycle")
        stopping.set(true)
        restartScheduled.set(false)
        cleanupResources()
        terminalStatusPublished.set(true)
        val message = getString(R.string.vpn_paused_message)
        TunnelStatusBus.publish(
            TunnelServiceStatus(state = TunnelServiceState.Idle, message = message),
        )
        notifyVpnStatus(getString(R.string.vpn_paused), paused = true)
    }

    /**
     * Ignored while stopping or when a restart is already queued. The delay doubles per attempt
     * from 2 s with the exponent capped at 6 and the result capped at 60 s: attempts 1, 2, 3 and 5
     * wait 2, 4, 8 and 32 s, and attempt 6 would wait 64 s, so it waits 60 s. With a prepared
     * reserve the delay is zero, so the reserve is adopted while it is fresh.
     */
    private fun scheduleTunnelRestart(reason: String, preservePrepared: Boolean = false) {
        if (stopping.get() || !restartScheduled.compareAndSet(false, true)) return
        MobileDiagnosticLog.warn("schedule_tunnel_restart $reason")
        TunnelStatusBus.publish(TunnelServiceStatus(TunnelServiceState.Starting, "Связь прервалась. Переподключаю VPN..."))
        notifyVpnStatus(getString(R.string.vpn_starting), paused = false)
        val attempt = restartAttempt.incrementAndGet()
        val delayMillis = if (preservePrepared) 0L else (RECONNECT_BASE_DELAY_MS * (1L shl (attempt - 1).coerceAtMost(6))).coerceAtMost(RECONNECT_MAX_DELAY_MS)
        // The task tears down, sleeps and starts on the tunnel executor, so a running attempt
        // finishes first and the sleep holds back any later lifecycle work.
        tunnelExecutor.execute {
            cleanupResources(preservePrepared)
            try { Thread.sleep(delayMillis) } catch (_: InterruptedException) {}
            // Cleared before starting so failures in the new attempt can schedule another restart.
            restartScheduled.set(false)
            if (!stopping.get()) startTunnelLifecycle()
        }
    }

    /**
     * Does nothing when a callback is already registered. The baseline signature comes from the
     * network startup selected, so the callback Android delivers right after registration for the
     * current default network compares equal and does not trigger a restart.
     */
    private fun startNetworkMonitor() {
        if (networkMonitor != null) return
        val connectivityManager = getSystemService(ConnectivityManager::class.java) ?: return
        lastNetworkSignature = selectedUnderlyingNetwork?.signature ?: AndroidNetworkBinder.underlyingNetworkSignature(this)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = handleNetworkChanged("available")
            override fun onLost(network: Network) = handleNetworkChanged("lost")
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) =
                handleNetworkChanged("capabilities")
        }
        // Stored before registering and cleared if registration throws, so a later start tries
        // again.
        networkMonitor = callback
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(callback)
            MobileDiagnosticLog.info("network_monitor_started signature=$lastNetworkSignature")
        }.onFailure {
            networkMonitor = null
            MobileDiagnosticLog.warn("network_monitor_start_failed ${it.message ?: it.javaClass.simpleName}")
        }
    }

    private fun stopNetworkMonitor() {
        val callback = networkMonitor ?: return
        // Cleared before unregistering, so a second stop finds nothing to unregister.
        networkMonitor = null
        runCatching {
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback)
            MobileDiagnosticLog.info("network_monitor_stopped")
        }.onFailure {
            MobileDiagnosticLog.warn("network_monitor_stop_failed ${it.message ?: it.javaClass.simpleName}")
        }
    }

    /**
     * Runs on ConnectivityManager's callback thread. A repeated signature is ignored. A changed
     * one is always remembered, but it restarts the tunnel only when the policy says the change
     * matters and the tunnel is active and not stopping.
     */
    private fun handleNetworkChanged(reason: String) {
        getSystemService(ConnectivityManager::class.java) ?: return
        val signature = AndroidNetworkBinder.underlyingNetworkSignature(this)
        val previous = lastNetworkSignature
        if (signature == previous) return
        lastNetworkSignature = signature
        if (!UnderlyingNetworkChangePolicy.requiresTunnelRestart(previous, signature)) {
            MobileDiagnosticLog.info("network_capabilities_changed_ignored reason=$reason from=$previous$signature active=${tunnelActive.get()}")
            return
        }
        MobileDiagnosticLog.info("network_changed reason=$reason from=$previous$signature active=${tunnelActive.get()}")
        if (tunnelActive.get() && !stopping.get()) scheduleTunnelRestart("underlying network changed: $reason $previous -> $signature")
    }

    /**
     * Before the tunnel is active, a lost control session is treated as a startup failure of the
     * current strategy; the startup catch may also schedule a restart, and restartScheduled keeps
     * only one.
     */
    private fun handleEntryControlFailure(reason: String) {
        if (stopping.get()) return
        if (!tunnelActive.get()) {
            markActiveStrategyFailure("entry control lost during startup: $reason")
            scheduleTunnelRestart("entry control lost during startup: $reason")
            return
        }
        // A closed control socket alone does not prove the data plane failed;
        // route recovery verifies the primary route before replacing it.
        MobileDiagnosticLog.warn(
            "entry_control_failure_advisory reason=$reason action=verify_data_plane_before_recovery",
        )
        requestRouteRecovery("entry control: $reason")
    }

    /**
     * Every 60 s an HTTP check runs through the entry mux on a daemon thread. Success resets the
     * failure count and the restart backoff. Every third consecutive failure logs an advisory and
     * resets the count without touching the tunnel. An interrupt from stopRuntimeHealthMonitor
     * ends the thread even mid-sleep.
     */
    private fun startRuntimeHealthMonitor(
        profile: ImportedConnectionProfile,
        entrySessionId: String,
        socketFactory: SocketFactory,
        strategy: MobileEntryStrategy,
        networkSignature: String,
    ) {
        // Only one health thread exists at a time; the previous one is signalled and interrupted
        // before the new one starts.
        stopRuntimeHealthMonitor()
        runtimeHealthStop.set(false)
        runtimeHealthThread = Thread({
            var failures = 0
            while (!runtimeHealthStop.get() && !stopping.get()) {
                try {
                    Thread.sleep(RUNTIME_HEALTH_INTERVAL_MS)
                    if (runtimeHealthStop.get() || stopping.get()) return@Thread
                    validateEntryMuxCandidate(profile, entrySessionId, socketFactory)
                    failures = 0
                    // A healthy check also resets the restart backoff, so a later restart begins
                    // from the base delay again.
                    restartAttempt.set(0)
                    MobileDiagnosticLog.info(
                        "runtime_health_ok strategy=${strategy.id} network=$networkSignature",
                    )
                } catch (_: InterruptedException) {
                    return@Thread
                } catch (error: Exception) {
                    failures += 1
                    MobileDiagnosticLog.warn(
                        "runtime_health_failed strategy=${strategy.id} count=$failures " +
                            "error=${error.message ?: error.javaClass.simpleName}",
                    )
                    if (failures >= RUNTIME_HEALTH_FAILURE_THRESHOLD) {
                        // Failed HTTP-level probes are only reported; they neither mark the strategy
                        // unhealthy nor restart the tunnel.
                        MobileDiagnosticLog.warn(
                            "runtime_health_degraded_advisory strategy=${strategy.id} " +
                                "network=$networkSignature action=keep_tunnel_wait_for_control_or_data_plane_failure",
                        )
                        failures = 0
                    }
                }
            }
        }, "allalia-runtime-health").apply { isDaemon = true; start() }
    }

    /**
     * The flag ends the loop at its next check, and the interrupt wakes a sleeping thread at once.
     */
    private fun stopRuntimeHealthMonitor() {
        runtimeHealthStop.set(true)
        runtimeHealthThread?.interrupt()
        runtimeHealthThread = null
    }

    /**
     * Ignored before the tunnel is active or while stopping. Failures are counted in a 30 s window
     * that restarts, along with the endpoint map, once it expires. Recovery starts after 3 counted
     * failures, or at once for failures the policy marks for rapid failover. For example, counted
     * failures at 0, 10 and 20 s request recovery at 20 s, while a fourth at 45 s opens a new
     * window with count 1.
     */
    private fun recordDataPlaneFailure(reason: String) {
        if (!tunnelActive.get() || stopping.get()) return
        val transportMode = activeProfile?.transport?.camouflage?.mode
        val now = System.currentTimeMillis()
        synchronized(dataPlaneFailureCount) {
            if (dataPlaneFailureWindowStartedAt == 0L || now - dataPlaneFailureWindowStartedAt > DATA_FAILURE_WINDOW_MS) {
                dataPlaneFailureWindowStartedAt = now
                dataPlaneFailureCount.set(0)
                endpointFailureTimes.clear()
            }
            val endpointKey = DataPlaneFailurePolicy.endpointScopedFailureKey(reason)
            if (endpointKey != null) {
                val previous = endpointFailureTimes[endpointKey]
                // The same endpoint key counts once per 30 s; a negative difference, as after a
                // wall-clock step backwards, is not treated as a duplicate.
                if (previous != null && now - previous in 0 until DATA_FAILURE_WINDOW_MS) {
                    MobileDiagnosticLog.warn(
                        "data_plane_endpoint_failure_deduplicated target=$endpointKey reason=$reason",
                    )
                    return
                }
                endpointFailureTimes[endpointKey] = now
            }
            // For the transports and reasons the policy selects, failures less than 5 s after the
            // last counted one are dropped. For example, at 0, 2 and 6 s, only the 0 s and 6 s
            // failures count.
            if (DataPlaneFailurePolicy.shouldDeduplicateBurst(transportMode, reason)) {
                // Only the first failure of a burst is counted.
                if (now - lastDataPlaneFailureBurstAt in 0 until DATA_FAILURE_BURST_DEDUP_MS) {
                    MobileDiagnosticLog.warn(
                        "data_plane_failure_burst_deduplicated transport=$transportMode reason=$reason",
                    )
                    return
                }
                lastDataPlaneFailureBurstAt = now
            }
            val count = dataPlaneFailureCount.incrementAndGet()
            MobileDiagnosticLog.warn("data_plane_failure count=$count reason=$reason")
            // Some failures start recovery at once; the rest only after the threshold is reached.
            if (DataPlaneFailurePolicy.shouldRapidFailover(transportMode, reason) ||
                count >= DATA_FAILURE_THRESHOLD
            ) {
                requestRouteRecovery("data plane: $reason")
            }
        }
    }

    /**
     * Skipped while stopping, with a restart queued, with the tunnel inactive, or with no session,
     * profile or network recorded. Only one recovery runs at a time, and it captures the current
     * generation so it can tell later whether the tunnel it checks is still the live one.
     */
    private fun requestRouteRecovery(reason: String) {
        if (stopping.get() || restartScheduled.get() || !tunnelActive.get()) return
        val session = controlSession ?: return
        val profile = activeProfile ?: return
        val selectedNetwork = selectedUnderlyingNetwork ?: return
        if (!recoveryInProgress.compareAndSet(false, true)) return
        val generation = recoveryGeneration.get()
        recoveryExecutor.execute { runRouteRecovery(session, generation, profile, selectedNetwork, reason) }
    }

    /**
     * True only while the tunnel this recovery started on still runs: no stop or queued restart,
     * the tunnel still active, the very same session object, and an unchanged generation.
     */
    private fun stillOwned(session: AndroidRelayControlSession, generation: Int): Boolean =
        !stopping.get() && !restartScheduled.get() && tunnelActive.get() &&
            controlSession === session && recoveryGeneration.get() == generation

    /**
     * Prepares a reserve route on the reserve executor while checking the primary route on this
     * thread. The primary is checked again only if the first check failed. Under
     * recoveryCommitLock the policy then decides whether to replace the route. Replacing marks the
     * strategy failed, parks the reserve in pendingRoute and schedules a restart. Keeping resets
     * the failure counters. Any exception leaves the tunnel as it is.
     */
    private fun runRouteRecovery(
        session: AndroidRelayControlSession,
        generation: Int,
        profile: ImportedConnectionProfile,
        selectedNetwork: UnderlyingNetworkSelection,
        reason: String,
    ) {
        var prepared: PreparedRoute? = null
        try {
            if (!stillOwned(session, generation)) return
            val preparation = reserveExecutor.submit<PreparedRoute?> {
                prepareReserveRoute(profile, selectedNetwork, session, generation)
            }
            val primaryBeforeHealthy = currentHealthy(profile, session, selectedNetwork)
            // Blocks until the reserve attempt ends; any failure there only means there is no
            // reserve.
            prepared = try { preparation.get() } catch (error: Throwable) {
                MobileDiagnosticLog.warn("reserve_preparation_failed error=${error.javaClass.simpleName}")
                null
            }
            if (!stillOwned(session, generation)) return
            // Thanks to short-circuit evaluation, the second check runs only when the first
            // failed, giving the primary another chance after the wait for the reserve.
            val primaryHealthy = primaryBeforeHealthy || currentHealthy(profile, session, selectedNetwork)
            synchronized(recoveryCommitLock) {
                if (RouteRecoveryPolicy.shouldReplace(stillOwned(session, generation), primaryBeforeHealthy, primaryHealthy)) {
                    markActiveStrategyFailure(reason)
                    // A reserve whose session closed after preparation is not handed over; the
                    // finally block closes it.
                    val approvedReserve = prepared?.takeUnless { it.failed.get() }
                    approvedReserve?.let {
                        // Any older parked reserve is closed when it is replaced, and clearing
                        // prepared keeps the finally block from closing the session pendingRoute
                        // now owns.
                        AndroidRelayTransport.closeControlSession(pendingRoute.getAndSet(it)?.session)
                        prepared = null
                    }
                    // With a reserve parked, the restart runs without delay and skips closing
                    // pendingRoute, so the next startup can adopt it.
                    scheduleTunnelRestart("confirmed data failure: $reason", preservePrepared = approvedReserve != null)
                } else if (stillOwned(session, generation)) {
                    // The primary passed a check, so earlier failures no longer count toward the
                    // threshold.
                    synchronized(dataPlaneFailureCount) { dataPlaneFailureCount.set(0); endpointFailureTimes.clear() }
                    MobileDiagnosticLog.info("recovery_primary_healthy action=keep_tunnel reason=$reason")
                }
            }
        } catch (error: Exception) {
            MobileDiagnosticLog.warn("recovery_aborted error=${error.javaClass.simpleName} action=keep_tunnel")
        } finally {
            AndroidRelayTransport.closeControlSession(prepared?.session)
            recoveryInProgress.set(false)
        }
    }

    /**
     * Reserves are prepared only when the current profile uses plain transport with desync off. Up
     * to two candidates the policy accepts are tried, each on a distinct control host. A candidate
     * must open within 3 s and pass the HTTP check; its UDP probe is run only to record route
     * quality. The first candidate that passes and has not been closed is returned with its
     * session open. If ownership has been lost or its session closed, null is returned without
     * trying the other candidate.
     */
    private fun prepareReserveRoute(
        profile: ImportedConnectionProfile,
        network: UnderlyingNetworkSelection,
        liveSession: AndroidRelayControlSession,
        generation: Int,
    ): PreparedRoute? {
        val candidates = MobileStrategyManager.strategies(
            context = applicationContext,
            base = profile,
            networkKey = network.signature,
            cellular = network.cellular,
            forceFallbacksAfterPlain = false,
            forceFallbacksOnly = false,
        ).filter {
            profile.transport.camouflage.mode == "plain" &&
                profile.transport.camouflage.desync.mode == "off" &&
                RouteRecoveryPolicy.safeToPrepare(
                    currentHost = profile.entry.controlHost,
                    candidateHost = it.profile.entry.controlHost,
                    mode = it.profile.transport.camouflage.mode,
                    desync = it.profile.transport.camouflage.desync.mode,
                )
        }.distinctBy { it.profile.entry.controlHost }.take(2)
        for (strategy in candidates) {
            if (!stillOwned(liveSession, generation)) return null
            val failed = AtomicBoolean(false)
            val candidateSession = AtomicReference<AndroidRelayControlSession?>(null)
            var session: AndroidRelayControlSession? = null
            try {
                session = AndroidRelayTransport.openControlSession(
                    profile = strategy.profile,
                    protectSocket = { socket -> protect(socket) },
                    onControlClosed = { reason ->
                        failed.set(true)
                        if (controlSession === candidateSession.get() && candidateSession.get() != null) handleEntryControlFailure(reason)
                    },
                    socketFactory = network.socketFactory,
                    connectTimeoutMillis = 3_000,
                )
                // The session is published only after open returns, so the identity check in the
                // close callback cannot match before then.
                candidateSession.set(session)
                validateEntryMuxCandidate(strategy.profile, session.sessionId, network.socketFactory, connectTimeoutMillis = 3_000)
                probeNativeUdp(strategy.profile, session.sessionId, network, strategy.id)
                if (!failed.get() && stillOwned(liveSession, generation)) {
                    val route = PreparedRoute(strategy, session, network, failed)
                    MobileDiagnosticLog.info("reserve_ready strategy=${strategy.id}")
                    // The prepared session is handed over to the caller and stays open.
                    session = null
                    return route
                }
                return null
            } catch (error: Exception) {
                MobileDiagnosticLog.warn("reserve_failed strategy=${strategy.id} error=${error.javaClass.simpleName}")
                // A reserve failure is recorded against the strategy, and the next candidate is
                // tried.
                MobileStrategyManager.rememberFailure(applicationContext, profile.profileId, network.signature, strategy.id)
            } finally {
                AndroidRelayTransport.closeControlSession(session)
            }
        }
        return null
    }

    /**
     * Returns true when an HTTP check through the given session succeeds. Plain routes use a 3 s
     * diagnostic timeout, which also bounds the response read; other modes use the pool default
     * with a 4.5 s read limit.
     */
    private fun currentHealthy(
        profile: ImportedConnectionProfile,
        session: AndroidRelayControlSession,
        network: UnderlyingNetworkSelection,
    ): Boolean = runCatching {
        validateEntryMuxCandidate(
            profile = profile,
            entrySessionId = session.sessionId,
            socketFactory = network.socketFactory,
            connectTimeoutMillis = if (profile.transport.camouflage.mode == "plain") 3_000 else null,
        )
    }.isSuccess

    /**
     * Silently does nothing unless a strategy, profile and network are all recorded, for example
     * after cleanup has cleared them.
     */
    private fun markActiveStrategyFailure(reason: String) {
        val strategy = activeStrategy ?: return
        val profile = activeProfile ?: return
        val network = selectedUnderlyingNetwork ?: return
        val signature = network.signature
        MobileDiagnosticLog.warn(
            "active_strategy_unhealthy strategy=${strategy.id} network=$signature reason=$reason"
        )
        MobileStrategyManager.rememberFailure(
            applicationContext,
            profile.profileId,
            signature,
            strategy.id,
        )
    }

    /**
     * Builds transport/interface/metered text from the active network, for example
     * "wifi/wlan0/metered=false", joining multiple transports with "+" and using "other" when none
     * is recognised.
     */
    private fun networkSignature(connectivityManager: ConnectivityManager): String {
        val network = connectivityManager.activeNetwork ?: return "none"
        val caps = connectivityManager.getNetworkCapabilities(network)
        val link = connectivityManager.getLinkProperties(network)
        val transport = buildList {
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) add("cellular")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) add("wifi")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) add("ethernet")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) add("")
        }.ifEmpty { listOf("other") }.joinToString("+")
        return "$transport/${link?.interfaceName ?: "no-iface"}/metered=${connectivityManager.isActiveNetworkMetered}"
    }

    private fun isCellularNetworkActive(): Boolean =
        AndroidNetworkBinder.isCellularActive(this)

    /**
     * Returns false at once when the route disables native UDP. Otherwise it sends a DNS query
     * through a native UDP association to the relay and reports whether a matching reply arrives
     * within 2.5 s. The result and elapsed time are recorded as route quality when a strategy id
     * is known; by default that is the active strategy's id, and only when that strategy's profile
     * equals this one.
     */
    private fun probeNativeUdp(
        profile: ImportedConnectionProfile,
        entrySessionId: String,
        underlyingNetwork: UnderlyingNetworkSelection,
        strategyId: String? = activeStrategy?.takeIf { it.profile == profile }?.id,
    ): Boolean {
        // The probe is skipped when the route disables native UDP.
        if (!profile.entryNativeUdpEnabled) {
            MobileDiagnosticLog.info("native_udp_probe skipped=disabled_by_route")
            return false
        }
        // Route-specific UDP host and port override the entry data endpoint; a blank host or a
        // port of zero or less falls back to the data endpoint.
        val relayHost = profile.entryNativeUdpHost?.takeIf { it.isNotBlank() } ?: profile.entry.dataHost
        val relayPort = profile.entryNativeUdpPort?.takeIf { it > 0 } ?: profile.entry.dataPort
        val probeId = "health-${System.nanoTime().toString(36)}"
        val latch = CountDownLatch(1)
        val packet = buildDnsProbePacket()
        val startedAt = SystemClock.elapsedRealtime()
        val association = NativeUdpAssociation(
            relayHost = relayHost,
            relayPort = relayPort,
            token = profile.clientToken,
            sessionId = entrySessionId,
            protectDatagramSocket = { socket -> protect(socket) },
            underlyingNetwork = underlyingNetwork,
        )
        val available = runCatching {
            association.start()
            // A reply counts only if it holds at least a full 12-byte DNS header, carries the
            // query's two-byte transaction id, and has the QR bit set in byte 2 to mark it as a
            // response.
            association.register(probeId) { payload ->
                if (payload.size >= 12 && payload[0] == packet[0] && payload[1] == packet[1] &&
                    (payload[2].toInt() and 0x80) != 0
                ) latch.countDown()
            }
            association.send(probeId, "1.1.1.1", 53, "", packet)
            val ok = latch.await(NATIVE_UDP_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            MobileDiagnosticLog.info("native_udp_probe result=${if (ok) "" else "unavailable"} relay=$relayHost:$relayPort")
            ok
        }.onFailure {
            MobileDiagnosticLog.warn(
                "native_udp_probe_failed relay=$relayHost:$relayPort error=${it.message ?: it.javaClass.simpleName}",
            )
        }.getOrDefault(false)
        // Reserve preparation passes its candidate strategy id explicitly, so its probes are
        // recorded even though that strategy is not active.
        if (strategyId != null) {
            RouteQualityStore.record(
                applicationContext, profile.profileId, underlyingNetwork.signature, strategyId,
                available, SystemClock.elapsedRealtime() - startedAt,
            )
        }
        association.unregister(probeId)
        association.close()
        return available
    }

    /**
     * Builds a standard DNS query for an A record in class IN with recursion desired. The 12-byte
     * header holds a transaction id from the low 16 bits of nanoTime, the flags, one question and
     * zero answer, authority and additional records. Each name label is written length-prefixed,
     * for example 3 followed by "one", and the name ends with a zero byte; the packet comes to 33
     * bytes.
     */
    private fun buildDnsProbePacket(): ByteArray {
        val output = ByteArrayOutputStream(64)
        val id = (System.nanoTime() and 0xffff).toInt()
        output.write((id ushr 8) and 0xff)
        output.write(id and 0xff)
        output.write(byteArrayOf(0x01, 0x00))
        output.write(byteArrayOf(0x00, 0x01))
        output.write(byteArrayOf(0x00, 0x00))
        output.write(byteArrayOf(0x00, 0x00))
        output.write(byteArrayOf(0x00, 0x00))
        "one.one.one.one".split('.').forEach { label ->
            val bytes = label.toByteArray(Charsets.US_ASCII)
            output.write(bytes.size)
            output.write(bytes)
        }
        output.write(0)
        output.write(byteArrayOf(0x00, 0x01))
        output.write(byteArrayOf(0x00, 0x01))
        return output.toByteArray()
    }

    /**
     * One retry after 500 ms absorbs a transient failure on a freshly opened session; a second
     * failure propagates to the caller.
     */
    private fun validateEntryMuxCandidateWithRetry(
        profile: ImportedConnectionProfile,
        entrySessionId: String,
        socketFactory: SocketFactory,
    ) {
        try {
            validateEntryMuxCandidate(profile, entrySessionId, socketFactory)
        } catch (firstError: Exception) {
            MobileDiagnosticLog.warn(
                "entry_mux_candidate_http_retry mode=${profile.transport.camouflage.mode} " +
                    "error=${firstError.message ?: firstError.javaClass.simpleName}",
            )
            Thread.sleep(500L)
            validateEntryMuxCandidate(profile, entrySessionId, socketFactory)
        }
    }

    /**
     * Opens a separate mux pool on the entry session, opens a stream to the health target, and
     * sends an HTTP/1.1 GET with Connection: close so the server ends the response by closing the
     * stream. The status must be one of the accepted codes and, when configured, the body must
     * contain the expected text. The stream and pool are always closed.
     */
    private fun validateEntryMuxCandidate(
        profile: ImportedConnectionProfile,
        entrySessionId: String,
        socketFactory: SocketFactory,
        connectTimeoutMillis: Int? = null,
    ) {
        val healthSpec = healthSpec(profile)
        MobileDiagnosticLog.info(
            "entry_mux_candidate_http_check relay=${profile.entry.dataHost}:${profile.entry.dataPort} " +
                "target=${healthSpec.host}:${healthSpec.port}${healthSpec.path} mode=${profile.transport.camouflage.mode}",
        )
        val pool = AndroidMuxStreamPool(
            profile = profile,
            entrySessionId = entrySessionId,
            protectSocket = { socket -> protect(socket) },
            socketFactory = socketFactory,
            diagnosticTimeoutMs = connectTimeoutMillis,
        )
        var stream: StreamConnection? = null
        try {
            stream = pool.openStream(healthSpec.host, healthSpec.port, "")
            val request = buildString {
                append("GET ").append(healthSpec.path).append(" HTTP/1.1\r\n")
                append("Host: ").append(healthSpec.host).append("\r\n")
                append("User-Agent: AllaLiaMobile/1\r\n")
                append("Accept: */*\r\n")
                append("Connection: close\r\n\r\n")
            }.toByteArray(Charsets.US_ASCII)
            stream.output.write(request)
            stream.output.flush()
            // The diagnostic timeout, when given, also bounds the read; otherwise the read is
            // allowed 4.5 s.
            val response = readHttpResponseWithTimeout(stream, connectTimeoutMillis?.toLong() ?: ENTRY_HEALTH_TIMEOUT_MS)
            val statusLine = response.lineSequence().firstOrNull().orEmpty()
            // The status code is the second space-separated token, so "HTTP/1.1 200 OK" gives 200;
            // a missing or non-numeric token gives null, which fails the check.
            val status = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
            val accepted = status in healthSpec.acceptedStatuses
            check(accepted) {
                "Entry MUX HTTP health failed status=${status ?: "unknown"} line=$statusLine"
            }
            // The body starts after the first CRLF blank line, or after a bare LF blank line if
            // there is none; when neither is found it is empty.
            val bodyPart = response.substringAfter("\r\n\r\n", response.substringAfter("\n\n", ""))
            if (healthSpec.expectedBody.isNotBlank()) {
                check(bodyPart.contains(healthSpec.expectedBody)) {
                    "Entry MUX HTTP health returned an unexpected body"
                }
            }
            MobileDiagnosticLog.info(
                "entry_mux_candidate_http_ok status=$status host=${profile.entry.dataHost}:${profile.entry.dataPort} mode=${profile.transport.camouflage.mode}",
            )
        } finally {
            runCatching { stream?.close?.invoke() }
            pool.close()
        }
    }

    /**
     * The blocking read runs on its own thread so it can be bounded. On timeout, the stream is
     * closed to unblock the read and the future is cancelled, and the caller gets an
     * IllegalStateException. shutdownNow interrupts the worker in every case.
     */
    private fun readHttpResponseWithTimeout(
        stream: StreamConnection,
        timeoutMillis: Long,
    ): String {
        val worker = Executors.newSingleThreadExecutor()
        try {
            val future = worker.submit(Callable { readHttpResponse(stream) })
            return try {
                future.get(timeoutMillis, TimeUnit.MILLISECONDS)
            } catch (error: TimeoutException) {
                runCatching { stream.close.invoke() }
                future.cancel(true)
                throw IllegalStateException(
                    "Entry MUX HTTP health timed out after $timeoutMillis",
                    error,
                )
            }
        } finally {
            worker.shutdownNow()
        }
    }

    /**
     * Reads until end of stream or until at least 64 KiB has been collected. The limit is checked
     * before each read, so up to 4095 bytes more can arrive: after 65,000 bytes, one more full
     * read gives 69,096. An empty response is an error.
     */
    private fun readHttpResponse(stream: StreamConnection): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (output.size() < MAX_HEALTH_RESPONSE_BYTES) {
            val count = stream.input.read(buffer)
            if (count < 0) break
            output.write(buffer, 0, count)
        }
        check(output.size() > 0) {
            "Entry MUX HTTP health returned an empty response"
        }
        return output.toString(Charsets.UTF_8.name())
    }

    private fun healthSpec(profile: ImportedConnectionProfile): RelayHealthSpec {
        val safeUrl = runCatching { URL(profile.healthcheckUrl) }.getOrNull()
        val expectedBody = profile.healthExpectedBodyContains
        val scheme = safeUrl?.protocol?.lowercase(Locale.ROOT)
        val ipifyHttps = scheme == "https" && safeUrl?.host.equals("api.ipify.org", ignoreCase = true)
        if (
            safeUrl == null ||
            expectedBody.isNullOrBlank() ||
            (scheme != "http" && !ipifyHttps)
        ) {
            if (safeUrl == null || expectedBody.isNullOrBlank()) {
                MobileDiagnosticLog.warn(
                    "healthcheck_config_invalid using=legacy_fallback",
                )
            } else {
                MobileDiagnosticLog.warn(
                    "healthcheck_config_unsupported scheme=$scheme host=${safeUrl.host} using=legacy_fallback",
                )
            }
            return RelayHealthSpec(
                host = ENTRY_HEALTH_HOST,
                port = ENTRY_HEALTH_PORT,
                path = ENTRY_HEALTH_PATH,
                expectedBody = ENTRY_HEALTH_EXPECTED_BODY,
                acceptedStatuses = setOf(200),
            )
        }
        // The mux health probe has no TLS, so an HTTPS ipify URL is probed over plain HTTP on port 80.
        if (ipifyHttps) {
            MobileDiagnosticLog.warn("healthcheck_https_normalized host=${safeUrl.host} reason=mux_health_probe_has_no_tls")
        }
        val targetHost = safeUrl.host
        val targetPort = if (ipifyHttps) 80
        else safeUrl.port.takeIf { it > 0 } ?: 80
        val path = safeUrl.file.ifBlank { "/" }
        return RelayHealthSpec(
            host = targetHost,
            port = targetPort,
            path = path,
            expectedBody = expectedBody,
            acceptedStatuses = setOf(200),
        )
    }

    /**
     * Only the two exact override values change behaviour; anything else, including an empty
     * value, means Normal.
     */
    private fun readEntryCandidateMode(): EntryCandidateMode =
        when (readEntryCandidateModeValue()) {
            "force_fallbacks_after_plain" -> EntryCandidateMode.ForceFallbacksAfterPlain
            "force_fallbacks_only" -> EntryCandidateMode.ForceFallbacksOnly
            else -> EntryCandidateMode.Normal
        }

    /**
     * Looks first in shared preferences, then in a file in internal storage, then in the same file
     * in the app's external files directory; the first non-blank value wins, and read errors count
     * as empty.
     */
    private fun readEntryCandidateModeValue(): String {
        val preferences = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val preferenceValue = preferences.getString(KEY_ENTRY_CANDIDATE_MODE, null)
            ?.trim()
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        if (preferenceValue.isNotBlank()) return preferenceValue

        val internalValue = runCatching {
            applicationContext.filesDir
                .resolve(ENTRY_CANDIDATE_MODE_FILE)
                .readText()
                .trim()
                .lowercase(Locale.ROOT)
        }.getOrDefault("")
        if (internalValue.isNotBlank()) return internalValue

        return runCatching {
            applicationContext.getExternalFilesDir(null)
                ?.resolve(ENTRY_CANDIDATE_MODE_FILE)
                ?.readText()
                ?.trim()
                ?.lowercase(Locale.ROOT)
                .orEmpty()
        }.getOrDefault("")
    }

    /**
     * The single action toggles state: a paused notification sends RESUME and a running one sends
     * PAUSE. Separate request codes keep the two PendingIntents from replacing each other, and
     * FLAG_UPDATE_CURRENT refreshes an existing one.
     */
    private fun buildNotification(
        contentText: String,
        paused: Boolean,
    ): Notification {
        val actionIntent = Intent(this, AllaLiaVpnService::class.java).apply {
            action = if (paused) ACTION_RESUME else ACTION_PAUSE
        }
        val pendingIntent = PendingIntent.getService(
            this,
            if (paused) REQUEST_RESUME else REQUEST_PAUSE,
            actionIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .addAction(
                R.drawable.ic_launcher_foreground,
                getString(if (paused) R.string.vpn_resume else R.string.vpn_pause),
                pendingIntent,
            )
            .build()
    }

    private fun notifyVpnStatus(contentText: String, paused: Boolean) {
        // From API 33 status updates need the notification permission; without it they are skipped
        // and only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            MobileDiagnosticLog.info("vpn_notification_skipped_permission_missing")
            return
        }

        // Reusing the foreground notification id makes each update replace the notification shown
        // by startForeground.
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID, buildNotification(contentText, paused))
    }

    /**
     * Called on every startup; creating a channel that already exists is allowed and only updates
     * its name and description.
     */
    private fun ensureNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.vpn_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.vpn_notification_channel_description)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Builds an IPv4 tun with a /32 address, a 1280-byte MTU, a default route for all IPv4 traffic
     * and two DNS servers. Each package on the bypass list is excluded on its own, so one that
     * cannot be excluded is logged and skipped without failing the rest. establish returns null
     * when the VPN has not been prepared, which becomes an exception here.
     */
    private fun createTunInterface(): ParcelFileDescriptor {
        MobileDiagnosticLog.info("create_tun_interface")
        val builder = Builder()
            .setSession("AllaLia Android")
            .setMtu(1280)
            .addAddress(TUN_ADDRESS, 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(PRIMARY_DNS_SERVER)
            .addDnsServer(SECONDARY_DNS_SERVER)
        BypassedAndroidPackages.allFor(packageName).forEach { excludedPackage ->
            try {
                builder.addDisallowedApplication(excludedPackage)
                MobileDiagnosticLog.info("tun_exclude_package package=$excludedPackage")
            } catch (error: Exception) {
                MobileDiagnosticLog.warn(
                    "tun_exclude_package_failed package=$excludedPackage error=${error.message ?: error.javaClass.simpleName}",
                )
            }
        }

        // Keep the TUN descriptor blocking.
        return builder
            .setBlocking(true)
            .establish()
            ?: throw IllegalStateException("Failed to establish Android TUN interface.")
    }

    companion object {
        private const val ACTION_START = "com.allalia.mobile.action.START_VPN"
        private const val ACTION_STOP = "com.allalia.mobile.action.STOP_VPN"
        private const val ACTION_PAUSE = "com.allalia.mobile.action.PAUSE_VPN"
        private const val ACTION_RESUME = "com.allalia.mobile.action.RESUME_VPN"
        private const val ACTION_RECONNECT = "com.allalia.mobile.action.RECONNECT_VPN"
        private const val EXTRA_COMMAND_SOURCE = "com.allalia.mobile.extra.COMMAND_SOURCE"
        private const val NOTIFICATION_CHANNEL_ID = ""
        private const val NOTIFICATION_ID = 2001
        private const val REQUEST_PAUSE = 3001
        private const val REQUEST_RESUME = 3002

        private const val TUN_ADDRESS = "10.8.0.2"
        private const val PRIMARY_DNS_SERVER = "1.1.1.1"
        private const val SECONDARY_DNS_SERVER = "9.9.9.9"
        private const val ENTRY_HEALTH_HOST = ""
        private const val ENTRY_HEALTH_PATH = "/api/mobile/health"
        private const val ENTRY_HEALTH_PORT = 80
        private const val ENTRY_HEALTH_EXPECTED_BODY = "allalia-mobile-health-v1"
        private const val ENTRY_HEALTH_TIMEOUT_MS = 4_500L
        private const val NATIVE_UDP_PROBE_TIMEOUT_MS = 2_500L
        /**
         * Failures the policy marks for burst deduplication within this interval of the last
         * counted one are dropped.
         */
        private const val DATA_FAILURE_BURST_DEDUP_MS = 5_000L
        /**
         * Length of the dataplane failure counting window and of the per-endpoint deduplication
         * interval.
         */
        private const val DATA_FAILURE_WINDOW_MS = 30_000L
        /**
         * Counted dataplane failures in one window that trigger route recovery.
         */
        private const val DATA_FAILURE_THRESHOLD = 3
        private const val ENTRY_CANDIDATE_MODE_FILE =
            "allalia-entry-candidate-mode.txt"
        /**
         * Upper bound on health response bytes read, though one read may overshoot it by less than
         * a buffer.
         */
        private const val MAX_HEALTH_RESPONSE_BYTES = 64 * 1024

        private const val RUNTIME_HEALTH_INTERVAL_MS = 60_000L
        /**
         * Consecutive failed health checks after which the advisory is logged and the count starts
         * over.
         */
        private const val RUNTIME_HEALTH_FAILURE_THRESHOLD = 3
        private const val PREFS =
            "allalia_debug_entry_candidate"

        private const val KEY_ENTRY_CANDIDATE_MODE =
            "entry_candidate_mode"

        /**
         * Kept in the companion object so it is process-wide: isTunnelActive can read it without a
         * service instance, and a new service instance starts with the value the last one left.
         */
        private val tunnelActive = AtomicBoolean(false)
        /**
         * Uses startForegroundService so the command can be sent from the background; a startup
         * attempt then calls startForeground before doing any work.
         */
        fun start(context: Context, source: String = "app_start") {
            val intent = Intent(context, AllaLiaVpnService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_COMMAND_SOURCE, source)
            }

            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Sent with plain startService; the service handles the stop and stops itself.
         */
        fun stop(context: Context, source: String = "app_stop") {
            val intent = Intent(context, AllaLiaVpnService::class.java).apply {
                action = ACTION_STOP
                putExtra(EXTRA_COMMAND_SOURCE, source)
            }
            context.startService(intent)
        }

        fun requestReconnect(context: Context, source: String = "app_reconnect") {
            val intent = Intent(context, AllaLiaVpnService::class.java).apply {
                action = ACTION_RECONNECT
                putExtra(EXTRA_COMMAND_SOURCE, source)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun isTunnelActive(): Boolean {
            return tunnelActive.get()
        }
        /**
         * Base and ceiling for the doubling restart backoff in scheduleTunnelRestart.
         */
        private const val RECONNECT_BASE_DELAY_MS = 2_000L
        private const val RECONNECT_MAX_DELAY_MS = 60_000L
    }

    /**
     * A validated reserve control session waiting to be adopted. The failed flag is shared with
     * that session's close callback, so a close after preparation blocks adoption. createdAt uses
     * the monotonic elapsed-realtime clock that the adoption age check also uses.
     */
    private data class PreparedRoute(
        val strategy: MobileEntryStrategy,
        val session: AndroidRelayControlSession,
        val network: UnderlyingNetworkSelection,
        val failed: AtomicBoolean,
        val createdAt: Long = SystemClock.elapsedRealtime(),
    )

}
