/*
 * Checks how MobileStrategyManager orders and narrows connection strategies for a pool of three
 * endpoints on one network key. A loopback config server answers every request with an empty
 * object, so only the profile's own route pool feeds the strategies. Direct strategies come first
 * in pool order, then each endpoint's two byedpi fallbacks. The direct ones are reordered by what
 * RouteQualityStore records. A remembered failure or a selected region removes strategies.
 */
package com.allalia.mobile.app

import com.allalia.mobile.ConnectionCodeParser
import com.allalia.mobile.TestCodes
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MobileStrategyManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val network = "wifi/wlan0"
    private val profile = ConnectionCodeParser.parseAndroidProfile(TestCodes.encode(
        TestCodes.payload(profileId = "p-pool").put("route_pool", TestCodes.routePool(
            "de" to listOf(endpoint("de-a", 7201), endpoint("de-b", 7211)),
            "nl" to listOf(endpoint("nl-a", 7221)),
        )),
    ))

    // The strategies ask the remote config first: a stored config URL on loopback answers with a
    // config for no pool, so no remote candidates come in and the bootstrap hosts are never tried.
    private val configServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = "{}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @Before
    fun storeConfigUrl() {
        MobileRemoteConfigStore.saveConfigUrls(context, profile.profileId, listOf("http://127.0.0.1:${configServer.address.port}/config"))
    }

    @After
    fun stopServer() = configServer.stop(0)

    /**
     * ids() rebuilds the list on each call, so it reflects the quality records, failures and
     * region choice stored since the previous call.
     */
    private fun ids() = MobileStrategyManager.strategies(context, profile, network, false, false, false).map { it.id }

    @Test
    fun poolStrategiesAreRankedByRecordedQuality() {
        // Each endpoint gets a tuman and then a torst fallback, in pool order, and this tail keeps
        // its order after the ranking below.
        val fallbacks = listOf("de-a", "de-b", "nl-a").flatMap { listOf("$it-byedpi-tuman", "$it-byedpi-torst") }
        assertEquals(listOf("de-a-direct", "de-b-direct", "nl-a-direct") + fallbacks, ids())

        RouteQualityStore.record(context, profile.profileId, network, "nl-a-direct", udp = true, elapsedMs = 40)
        RouteQualityStore.record(context, profile.profileId, network, "de-a-direct", failed = true)
        // nl-a-direct, with a recorded success at 40 ms, moves to the top. de-a-direct, recorded
        // as failed, falls below de-b-direct, which has no record. No fallback moves ahead of a
        // direct strategy.
        assertEquals(listOf("nl-a-direct", "de-b-direct", "de-a-direct") + fallbacks, ids())

        val best = MobileStrategyManager.strategies(context, profile, network, false, false, false).first()
        // The top strategy carries nl-a's profile, so its entry control port is the 7221 given to
        // endpoint.
        assertEquals(7221, best.profile.entry.controlPort)
        assertEquals("nl", best.regionId)
        // Direct strategies carry no byedpi arguments.
        assertEquals(null, best.byedpiArgs)
    }

    @Test
    fun selectedRegionAndFailureCooldownNarrowTheStrategies() {
        // The remembered failure puts de-a-direct into cooldown on this network, which removes it
        // from the list.
        MobileStrategyManager.rememberFailure(context, profile.profileId, network, "de-a-direct")
        assertEquals(false, "de-a-direct" in ids())

        VpnRegionPreferences.setSelected(context, profile, "nl")
        // Selecting nl leaves only nl-a's direct strategy and its two fallbacks.
        assertEquals(listOf("nl-a-direct", "nl-a-byedpi-tuman", "nl-a-byedpi-torst"), ids())
        // With every strategy of the region cooling down, the whole region is retried.
        ids().forEach { MobileStrategyManager.rememberFailure(context, profile.profileId, network, it) }
        assertEquals(listOf("nl-a-direct", "nl-a-byedpi-tuman", "nl-a-byedpi-torst"), ids())
    }

    private companion object {
        /**
         * Same helper as in the resolver test: entry on port and port + 1, with a shared exit on
         * 7101 and 7102.
         */
        fun endpoint(id: String, port: Int): JSONObject = JSONObject()
            .put("id", id)
            .put("entry", TestCodes.route("127.0.0.1", port, port + 1))
            .put("exit", TestCodes.route("127.0.0.1", 7101, 7102))
    }
}
