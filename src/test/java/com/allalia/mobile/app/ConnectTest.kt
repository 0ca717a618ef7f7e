package com.allalia.mobile.app

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.allalia.mobile.ClientTopLevelState
import com.allalia.mobile.ConnectionCodeParser
import com.allalia.mobile.TestCodes
import com.allalia.mobile.relay.StubRelay
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.io.PrintStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/**
 * Connect as the app runs it (issue 5; jobs 6-9): the real AllaLiaVpnService, started and stopped
 * by the intents the app sends, against the stub relay, with a local HTTP server as health check
 * and target and a local DNS responder for the native UDP probe. Nothing leaves 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OfflineNetworkShadow::class, DatagramProtectingVpnServiceShadow::class])
class ConnectTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var relay: StubRelay
    private lateinit var http: HttpServer
    private lateinit var dns: DatagramSocket
    private val viewModels = ViewModelStore()
    private var service: ServiceController<AllaLiaVpnService>? = null

    @Before
    fun setUp() {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext(HEALTH_PATH) { reply(it, HEALTH_BODY) }
            createContext("/page") { reply(it, PAGE_BODY) }
            start()
        }
        dns = DatagramSocket(InetSocketAddress("127.0.0.1", 0))
        Thread {
            val buffer = ByteArray(512)
            while (!dns.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { dns.receive(packet) }.onFailure { return@Thread }
                buffer[2] = (buffer[2].toInt() or 0x80).toByte() // the query, answered
                runCatching { dns.send(DatagramPacket(buffer, packet.length, packet.socketAddress)) }
            }
        }.apply { isDaemon = true }.start()

        // A validated Wi-Fi network for AndroidNetworkBinder.select.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            ).forEach { capability -> shadowOf(it).addCapability(capability) }
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        // Not Russian: the exit control session opens and the exit route works.
        RoutePolicy.init(app)
        RoutePolicy.setOverride(UserCountryOverride.NON_RU)
    }

    @After
    fun tearDown() {
        service?.let { controller ->
            controller.get().onStartCommand(sentIntent { AllaLiaVpnService.stop(app, "test") }, 0, 99)
            controller.destroy()
        }
        viewModels.clear()
        if (::relay.isInitialized) relay.stop()
        http.stop(0)
        dns.close()
        RoutePolicy.setOverride(UserCountryOverride.AUTO)
    }

    @Test
    fun connectPublishesRunningAndTheModelShowsConnectedWithEntryAndExit() {
        val model = importCode(startRelay())
        startService()

        val running = awaitRunning()
        assertEquals("entry-1", running.entryTarget)
        assertEquals("Германия", running.exitTarget)
        model.syncTunnelState()
        val snapshot = model.snapshot.value!!
        assertEquals(ClientTopLevelState.Connected, snapshot.state)
        assertEquals("entry-1", snapshot.entryTarget)
        assertEquals("Германия", snapshot.exitTarget)
        // The native UDP probe's DNS query went through the relay and was answered.
        val quality = RouteQualityStore.read(app, "p-test", AndroidNetworkBinder.underlyingNetworkSignature(app), "entry-ru-1-direct")
        assertEquals(1, quality.samples)
        assertEquals(0.0, quality.loss, 0.0)
    }

    @Test
    fun socksServersReachTheTargetThroughTheEntryAndExitRelays() {
        importCode(startRelay())
        startService()
        awaitRunning()

        // The ports sing-box is given for its outbounds, from the engine's config.
        val engine = AllaLiaVpnService::class.java.getDeclaredField("singBoxDataplaneEngine")
            .apply { isAccessible = true }.get(service!!.get()) as SingBoxDataplaneEngine
        val outbounds = JSONObject(engine.currentConfigJson()!!).getJSONArray("outbounds")
        fun port(tag: String): Int = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
            .first { it.optString("tag") == tag }.getInt("server_port")

        // RELAY_TARGET resolves only at the relay, so an answer proves the relay carried it.
        for (tag in listOf("allalia-ru-single", "allalia-foreign-double", "allalia-foreign-single")) {
            val response = fetchThroughSocks(port(tag))
            assertTrue("$tag: $response", response.startsWith("HTTP/1.1 200") && response.endsWith(PAGE_BODY))
        }
    }

    @Test
    fun stopPublishesStoppingAndTheModelShowsDisconnected() {
        val model = importCode(startRelay())
        startService()
        awaitRunning()
        model.syncTunnelState()

        service!!.get().onStartCommand(sentIntent { AllaLiaVpnService.stop(app, "test") }, 0, 2)

        assertEquals(TunnelServiceState.Stopping, TunnelStatusBus.current().state)
        assertFalse(AllaLiaVpnService.isTunnelActive())
        model.syncTunnelState()
        assertEquals(ClientTopLevelState.Disconnected, model.snapshot.value!!.state)
    }

    @Test
    fun aStopWhileTheDataPlaneStartsLeavesTheTunnelDown() {
        importCode(startRelay())
        val stop = sentIntent { AllaLiaVpnService.stop(app, "test") }
        var stopped = false
        var engineStopped = false
        // The stop lands inside engine.start(), after the lifecycle's last look at `stopping`.
        ShadowLog.stream = PrintStream(object : OutputStream() {
            private val line = StringBuilder()
            override fun write(b: Int) {
                if (b != '\n'.code) { line.append(b.toChar()); return }
                if (line.endsWith(": sing_box_service_ok")) service!!.get().onStartCommand(stop, 0, 2).also { stopped = true }
                if (stopped && line.endsWith(": sing_box_dataplane_stopped")) engineStopped = true
                line.setLength(0)
            }
        })
        try {
            startService()
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
            while (!(stopped && (engineStopped || AllaLiaVpnService.isTunnelActive())) && System.nanoTime() < deadline) Thread.sleep(20)
        } finally {
            ShadowLog.stream = null
        }
        assertTrue(engineStopped)
        assertEquals(TunnelServiceState.Stopping, TunnelStatusBus.current().state)
        assertFalse(AllaLiaVpnService.isTunnelActive())
    }

    @Test
    fun theDataPlaneEngineStartsAgainAfterItsStop() {
        importCode(startRelay())
        startService()
        awaitRunning()
        val engine = AllaLiaVpnService::class.java.getDeclaredField("singBoxDataplaneEngine")
            .apply { isAccessible = true }.get(service!!.get()) as SingBoxDataplaneEngine

        engine.stop()
        engine.start()
        assertTrue(engine.currentConfigJson() != null)
    }

    @Test
    fun reconnectWhileRunningRestartsTheTunnel() {
        val model = importCode(startRelay())
        startService()
        awaitRunning()
        model.syncTunnelState()

        service!!.get().onStartCommand(sentIntent { AllaLiaVpnService.requestReconnect(app, "test") }, 0, 2)

        assertEquals(TunnelServiceState.Starting, TunnelStatusBus.current().state)
        model.syncTunnelState()
        assertEquals(ClientTopLevelState.Reconnecting, model.snapshot.value!!.state)
        awaitRunning()
        model.syncTunnelState()
        assertEquals(ClientTopLevelState.Connected, model.snapshot.value!!.state)
    }

    @Test
    fun aRefusedTokenEndsStartupInTheRetryStatus() {
        relay = StubRelay(clientToken = "another-token").start()
        importCode(code(relay))
        startService()

        val status = awaitStatus { it.state != TunnelServiceState.Starting || it.message.startsWith("Связь прервалась") }
        assertEquals(TunnelServiceState.Starting, status.state)
        assertEquals("Связь прервалась. Переподключаю VPN...", status.message)
        assertFalse(AllaLiaVpnService.isTunnelActive())
    }

    @Test
    fun lostHeartbeatsCloseTheControlSession() {
        val profile = ConnectionCodeParser.parseAndroidProfile(startRelay())
        relay.answerHeartbeats = false
        val closed = ArrayBlockingQueue<String>(1)
        val session = AndroidRelayTransport.openControlSession(
            profile = profile,
            protectSocket = {},
            onControlClosed = { closed.offer(it) },
            socketFactory = null,
        )
        try {
            // Three unanswered pings, 5 s apart with 5 s each to answer: about 30 s.
            assertEquals("heartbeat timed out", closed.poll(45, TimeUnit.SECONDS))
        } finally {
            AndroidRelayTransport.closeControlSession(session)
        }
    }

    @Test
    fun aNewUnderlyingNetworkRestartsTheTunnelAndAMeteredOnlyChangeDoesNot() {
        importCode(startRelay())
        startService()
        awaitRunning()
        val session = controlSession()

        // The same Wi-Fi turns metered: ConnectivityManager tells the service's default network
        // callback, and only the part from "/metered=" on differs, so the tunnel stays.
        changeNetwork(NetworkCapabilities.TRANSPORT_WIFI, metered = true)
        assertEquals(TunnelServiceState.Running, TunnelStatusBus.current().state)
        assertSame(session, controlSession())

        // Ethernet in its place: a new stable identity, so the tunnel is restarted on it.
        changeNetwork(NetworkCapabilities.TRANSPORT_ETHERNET, metered = false)
        assertEquals(
            TunnelServiceStatus(TunnelServiceState.Starting, "Связь прервалась. Переподключаю VPN..."),
            TunnelStatusBus.current(),
        )
        awaitRunning()
        assertNotSame(session, controlSession())
    }

    @Test
    fun aLostEntryControlSessionReplacesTheRouteOnlyWhenTheDataPlaneCheckFails() {
        startRelay()
        val link = ControlLink(relay.entryPort)
        try {
            val code = code(relay, entryControlPort = link.port)
            importCode(code)
            startService()
            awaitRunning()
            val first = controlSession()!!

            // Both ends cut, the relay's first: once it has forgotten the session (a mux on it is
            // refused), the app's end closes; the mux check fails and the route is replaced by a
            // restart with a new session.
            link.cutLatest(relaySide = true)
            val profile = ConnectionCodeParser.parseAndroidProfile(code)
            awaitStatus {
                runCatching { AndroidRelayTransport.openMuxTransport(profile, first.sessionId, {}, null, 2_000).close() }.isFailure
            }
            link.cutLatest(relaySide = false)
            assertEquals(
                TunnelServiceStatus(TunnelServiceState.Starting, "Связь прервалась. Переподключаю VPN..."),
                awaitStatus { it.state != TunnelServiceState.Running },
            )
            assertTrue(logged("schedule_tunnel_restart confirmed data failure: entry control: control connection closed"))
            awaitRunning()
            val second = controlSession()
            assertNotSame(first, second)

            // Only the app's end cut: the relay still holds the session, the check passes and the
            // tunnel is kept as it is.
            link.cutLatest(relaySide = false)
            awaitStatus { logged("recovery_primary_healthy action=keep_tunnel reason=entry control: control connection closed") }
            assertEquals(TunnelServiceState.Running, TunnelStatusBus.current().state)
            assertTrue(AllaLiaVpnService.isTunnelActive())
            assertSame(second, controlSession())
        } finally {
            link.close()
        }
    }

    private fun startRelay(): String {
        relay = StubRelay(clientToken = CLIENT_TOKEN, exitClientToken = EXIT_TOKEN).start()
        relay.redirects = mapOf(
            "1.1.1.1:53" to "127.0.0.1:${dns.localPort}",
            "$RELAY_TARGET:80" to "127.0.0.1:${http.address.port}",
        )
        return code(relay)
    }

    /** A code whose route pool has one endpoint at the stub relay, health check on the local server. */
    private fun code(relay: StubRelay, entryControlPort: Int = relay.entryPort): String {
        val entry = TestCodes.route("127.0.0.1", entryControlPort, relay.entryPort)
        val exit = TestCodes.route("127.0.0.1", relay.exitPort, relay.exitPort)
        val payload = TestCodes.payload(
            entry = entry,
            exit = exit,
            clientToken = CLIENT_TOKEN,
            exitClientToken = EXIT_TOKEN,
            healthcheckUrl = "http://127.0.0.1:${http.address.port}$HEALTH_PATH",
        )
        payload.getJSONObject("healthcheck").put("expected_body_contains", HEALTH_BODY)
        payload.put("route_pool", TestCodes.routePool("de" to listOf(
            JSONObject().put("id", "entry-ru-1").put("entry", entry).put("exit", exit),
        )).apply { getJSONArray("regions").getJSONObject(0).put("name", "Germany") })
        return TestCodes.encode(payload)
    }

    /** The model the screens use, over the preferences the service reads the profile from. */
    private fun importCode(code: String): MainViewModel {
        val preferences: SharedPreferences = SecureProfilePreferences.open(app)
        val model = ViewModelProvider(viewModels, MainViewModelFactory(preferences))[MainViewModel::class.java]
        model.importConnectionCode(code)
        assertEquals(ClientTopLevelState.Disconnected, model.snapshot.value!!.state)
        return model
    }

    /** Starts the service with the intent AllaLiaVpnService.start sends. */
    private fun startService() {
        val intent = sentIntent { AllaLiaVpnService.start(app, "test") }
        service = Robolectric.buildService(AllaLiaVpnService::class.java, intent).create().startCommand(0, 1)
    }

    private fun sentIntent(send: () -> Unit): Intent {
        send()
        return checkNotNull(shadowOf(app).nextStartedService) { "no service intent sent" }
    }

    /** The service's own Running status, published when the connect path has finished. */
    private fun awaitRunning(): TunnelServiceStatus =
        awaitStatus { it.state == TunnelServiceState.Running && it.message == "Германия / entry-1" }
            .also { assertTrue(AllaLiaVpnService.isTunnelActive()) }

    private fun awaitStatus(done: (TunnelServiceStatus) -> Boolean): TunnelServiceStatus {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val status = TunnelStatusBus.current()
            if (done(status)) return status
            Thread.sleep(50)
        }
        throw AssertionError("status not reached; last: ${TunnelStatusBus.current()}")
    }

    private fun controlSession(): AndroidRelayControlSession? = AllaLiaVpnService::class.java.getDeclaredField("controlSession")
        .apply { isAccessible = true }.get(service!!.get()) as AndroidRelayControlSession?

    private fun logged(line: String): Boolean = ShadowLog.getLogsForTag("AllaLia").any { it.msg == line }

    /** Gives the active network new capabilities; Robolectric then calls the registered callbacks. */
    private fun changeNetwork(transport: Int, metered: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            if (!metered) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun fetchThroughSocks(port: Int): String = Socket().use { socket ->
        socket.soTimeout = 10_000
        socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5_000)
        val output = socket.getOutputStream()
        val input = socket.getInputStream()
        output.write(byteArrayOf(5, 1, 0))
        assertEquals(listOf<Byte>(5, 0), input.readNBytes(2).toList())
        val host = RELAY_TARGET.toByteArray()
        output.write(byteArrayOf(5, 1, 0, 3, host.size.toByte()) + host + byteArrayOf(0, 80))
        assertEquals("SOCKS reply on port $port", 0, input.readNBytes(10).getOrNull(1)?.toInt())
        output.write("GET /page HTTP/1.1\r\nHost: $RELAY_TARGET\r\nConnection: close\r\n\r\n".toByteArray())
        output.flush()
        String(input.readAllBytes())
    }

    private fun reply(exchange: com.sun.net.httpserver.HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val CLIENT_TOKEN = "client-token"
        const val EXIT_TOKEN = "exit-token"
        const val HEALTH_PATH = "/api/mobile/health"
        const val HEALTH_BODY = "allalia-mobile-health-v1"
        const val PAGE_BODY = "target page"
        const val RELAY_TARGET = "target.invalid"
    }
}

/**
 * Stands between the app and the stub relay's entry control port, so a test can cut a control
 * connection at either end (the stub itself offers no way to drop one).
 */
private class ControlLink(relayPort: Int) {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val links = CopyOnWriteArrayList<Pair<Socket, Socket>>()
    val port: Int = server.localPort

    init {
        thread(isDaemon = true) {
            while (true) {
                val app = runCatching { server.accept() }.getOrNull() ?: break
                val relay = Socket(InetAddress.getLoopbackAddress(), relayPort)
                links += app to relay
                pump(app, relay)
                pump(relay, app)
            }
        }
    }

    /** Bytes only: an end that closes is not passed on, so each end is cut here alone. */
    private fun pump(from: Socket, to: Socket) = thread(isDaemon = true) {
        runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
    }

    /** Closes one end of the latest control connection: the relay's or the app's. */
    fun cutLatest(relaySide: Boolean) {
        val (app, relay) = links.last()
        (if (relaySide) relay else app).close()
    }

    fun close() {
        server.close()
        links.forEach { (app, relay) -> app.close(); relay.close() }
    }
}

/**
 * Network.getAllByName, which the platform's HTTP stack behind Network.openConnection calls, needs
 * a libcore method the JVM lacks (the service's country lookup and remote config fetch die of a
 * NoSuchMethodError without this). Here it answers as an offline device does: no name resolves, so
 * those lookups fail at once and nothing is asked of an outside host.
 */
@Implements(Network::class)
class OfflineNetworkShadow : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = throw UnknownHostException("$host (offline test)")
}

/** VpnService.protect(DatagramSocket) needs a libcore method the JVM lacks; protect(Socket) is shadowed already. */
@Implements(VpnService::class)
class DatagramProtectingVpnServiceShadow : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}
