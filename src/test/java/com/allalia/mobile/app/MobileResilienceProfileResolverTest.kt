/*
 * Exercises MobileResilienceProfileResolver against a JDK HttpServer on loopback. The server
 * answers every request with whatever JSON the test has put in body and records each request's raw
 * query. A profile with a de and an nl route pool is parsed from an encoded connection code, and
 * the server's URL is saved as its config URL before each test. The first test checks the region
 * options and strategy candidates built from a pool config, the ids sent in the query, and the
 * caching of the accepted config. The second checks that an envelope with payload and signature
 * fields gives nothing and is not stored.
 */
package com.allalia.mobile.app

import com.allalia.mobile.ConnectionCodeParser
import com.allalia.mobile.TestCodes
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The config comes from a loopback server at the config URL stored for the profile. Stored URLs
 * are tried before the bootstrap hosts, and the first one answering 200 with a body ends the
 * search, so the bootstrap hosts are never contacted here.
 */
@RunWith(RobolectricTestRunner::class)
class MobileResilienceProfileResolverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val profile = ConnectionCodeParser.parseAndroidProfile(TestCodes.encode(
        TestCodes.payload(profileId = "p-remote").put("route_pool", TestCodes.routePool(
            "de" to listOf(endpoint("de-a", 7201)),
            "nl" to listOf(endpoint("nl-a", 7221)),
        )),
    ))
    /**
     * The pool config gives de-a its own entry route and an http_split base path but gives nl-a no
     * entry. nl-a therefore keeps the entry from the profile's route pool, so the control ports
     * come out as 7301 and 7221.
     */
    private val legacyConfig = JSONObject()
        .put("pool_id", "pool-1")
        .put("endpoints", JSONArray()
            .put(JSONObject().put("node_id", "de-a").put("region_id", "de").put("region_name", "Germany")
                .put("entry", TestCodes.route("127.0.0.1", 7301, 7302))
                .put("transport", JSONObject().put("camouflage", JSONObject()
                    .put("http_split", JSONObject().put("base_path", "/tunnel")))))
            .put(JSONObject().put("node_id", "nl-a").put("region_id", "nl").put("region_name", "Netherlands")))

    @Volatile private var body = ""
    /**
     * The handler thread appends here while the test thread reads. orEmpty records a request
     * without a query as an empty string.
     */
    private val queries = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which storeConfigUrl reads back through
     * server.address. JUnit builds a new instance for each test, so each test gets its own started
     * server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            queries += exchange.requestURI.rawQuery.orEmpty()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @Before
    fun storeConfigUrl() {
        MobileRemoteConfigStore.saveConfigUrls(context, profile.profileId, listOf("http://127.0.0.1:${server.address.port}/config"))
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun legacyConfigGivesRegionsAndCandidatesAndIsCached() {
        body = legacyConfig.toString()

        assertEquals(
            listOf(MobileRegionOption("de", "Germany"), MobileRegionOption("nl", "Netherlands")),
            MobileResilienceProfileResolver.remoteRegionOptions(context, profile),
        )
        val candidates = MobileResilienceProfileResolver.remoteStrategyCandidates(context, profile)
        assertEquals(listOf("de-a", "nl-a"), candidates.map { it.nodeId })
        // The pool node's profile, with the entry the config names for it.
        assertEquals(listOf(7301, 7221), candidates.map { it.profile.entry.controlPort })
        assertEquals("/tunnel", candidates.first().profile.transport.camouflage.httpSplit?.basePath)
        // The first recorded query is the failure message. Every request, not just the first, must
        // carry both ids.
        assertTrue(queries.first(), queries.all { "profile_id=p-remote" in it && "pool_id=pool-1" in it })

        // The fetched config is now in MobileRemoteConfigStore under the profile id, and
        // cachedRegionOptions yields its two regions.
        assertEquals("pool-1", MobileRemoteConfigStore.readFresh(context, profile.profileId, 60_000L)?.optString("pool_id"))
        assertEquals(2, MobileResilienceProfileResolver.cachedRegionOptions(context, profile).size)
    }

    @Test
    fun signedEnvelopeIsRejected() {
        // The envelope wraps the same legacy config. payloadOrLegacy returns null for it, and the
        // resolver calls below then give empty lists.
        val envelope = JSONObject().put("payload", legacyConfig.toString()).put("signature", "AAAA")
        assertNull(MobileConfigSignatureVerifier.payloadOrLegacy(context, envelope, "test"))

        body = envelope.toString()
        assertEquals(emptyList<MobileRemoteCandidate>(), MobileResilienceProfileResolver.remoteStrategyCandidates(context, profile))
        assertEquals(emptyList<MobileRegionOption>(), MobileResilienceProfileResolver.remoteRegionOptions(context, profile))
        // One request per resolver call, so the second call fetched again rather than reusing the
        // refused config.
        assertEquals(2, queries.size)
        assertNull(MobileRemoteConfigStore.readFresh(context, profile.profileId, 60_000L))
    }

    private companion object {
        /**
         * Builds a pool endpoint whose entry uses port and port + 1, with every endpoint sharing
         * the same exit route on 7101 and 7102.
         */
        fun endpoint(id: String, port: Int): JSONObject = JSONObject()
            .put("id", id)
            .put("entry", TestCodes.route("127.0.0.1", port, port + 1))
            .put("exit", TestCodes.route("127.0.0.1", 7101, 7102))
    }
}
