/*
 * Checks how ConnectionCodeParser.parseAndroidProfile turns an encoded connection code into a
 * profile: top-level fields, route pool endpoint defaults and skipping, trial inference, the gzip
 * form and the rejection messages. Each test builds a JSONObject with TestCodes.payload, changes
 * it in place and encodes it with TestCodes.encode, so a later edit to the same object shows up in
 * the next encode.
 */
package com.allalia.mobile

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionCodeParserTest {
    @Test
    fun codeWithRoutePoolParsesIntoProfileFields() {
        val payload = TestCodes.payload(exitClientToken = "exit-token").put("route_pool", TestCodes.routePool(
            "eu" to listOf(
                // auth without client_token replaces the base auth whole, so this endpoint is skipped
                JSONObject().put("entry", TestCodes.route("10.0.0.2", 8001, 8002)).put("exit", TestCodes.route("10.0.1.2", 8101, 8102))
                    .put("auth", JSONObject().put("exit_client_token", "x")),
                // no id or priority: defaults from the raw index (skipped items counted), base auth, native UDP falls back to data host/port
                JSONObject().put("entry", TestCodes.route("10.0.0.1", 8001, 8002)).put("exit", TestCodes.route("10.0.1.1", 8101, 8102)),
                JSONObject().put("id", "eu-fast").put("priority", 5)
                    .put("entry", TestCodes.route("10.0.0.3", 8001, 8002).put("native_udp_host", "10.0.0.30")
                        .put("native_udp_port", 9000).put("native_udp_enabled", false))
                    .put("exit", TestCodes.route("10.0.1.3", 8101, 8102))
                    .put("auth", JSONObject().put("client_token", "pool-token").put("relay_token", "relay")),
            ),
        ))
        // Kept by reference, so the is_trial and ttl_days edits below change the payload that is
        // encoded again at the end.
        val access = payload.getJSONObject("client").getJSONObject("access")

        // The leading spaces and trailing newline must not stop the parse.
        val profile = ConnectionCodeParser.parseAndroidProfile("  " + TestCodes.encode(payload) + "\n")

        assertEquals("p-test", profile.profileId)
        assertEquals("ru via de", profile.profileName)
        assertEquals(RouteSection("127.0.0.1", 7001, "127.0.0.1", 7002), profile.entry)
        assertEquals(RouteSection("127.0.0.1", 7101, "127.0.0.1", 7102), profile.exit)
        assertEquals("entry-token", profile.clientToken)
        assertEquals("exit-token", profile.exitClientToken)
        assertNull(profile.codeToken)
        assertEquals("http://127.0.0.1:9/health", profile.healthcheckUrl)
        assertEquals("ok", profile.healthExpectedBodyContains)
        assertEquals("code-p-test", profile.accessCodeId)
        assertEquals(30, profile.accessTtlDays)
        // Compared against the payload's own value rather than a fixed string, since
        // TestCodes.payload chooses it.
        assertEquals(access.getString("valid_until"), profile.accessValidUntil)
        assertFalse(profile.accessIsTrial)
        // With no native UDP fields, the profile takes the entry data host and its second port,
        // 7002, and counts native UDP as enabled.
        assertEquals("127.0.0.1", profile.entryNativeUdpHost)
        assertEquals(7002, profile.entryNativeUdpPort)
        assertTrue(profile.entryNativeUdpEnabled)

        val pool = profile.routePool!!
        assertEquals("pool-1", pool.id)
        assertEquals("eu", pool.defaultRegionId)
        val endpoints = pool.regions.single().endpoints
        // The skipped first item still counts for the index, so the item at raw index 1 gets the
        // id eu-2 and priority 101. eu-fast, with priority 5, is listed ahead of it.
        assertEquals(listOf("eu-fast", "eu-2"), endpoints.map { it.id })
        val (fast, first) = endpoints
        assertEquals(5, fast.priority)
        assertEquals("pool-token", fast.clientToken)
        assertEquals("relay", fast.relayToken)
        // The endpoint's auth has a client_token, so it replaces the base auth whole and the base
        // exit token is not carried over.
        assertNull(fast.exitClientToken)
        assertEquals("10.0.0.30", fast.entryNativeUdpHost)
        assertEquals(9000, fast.entryNativeUdpPort)
        assertFalse(fast.nativeUdpEnabled)
        assertEquals(101, first.priority)
        assertEquals("entry-token", first.clientToken)
        assertEquals("exit-token", first.exitClientToken)
        // The endpoint's own exit route is used, not the profile's exit on 7101/7102.
        assertEquals(RouteSection("10.0.1.1", 8101, "10.0.1.1", 8102), first.exit)
        assertEquals("10.0.0.1", first.entryNativeUdpHost)
        assertEquals(8002, first.entryNativeUdpPort)
        assertTrue(first.nativeUdpEnabled)
        // The health check expectation is inherited from the top-level healthcheck.
        assertEquals("ok", first.healthExpectedBodyContains)

        // A one-day code that does not say whether it is a trial counts as one.
        access.remove("is_trial")
        // One day with no is_trial key is read as a trial.
        access.put("ttl_days", 1)
        assertTrue(ConnectionCodeParser.parseAndroidProfile(TestCodes.encode(payload)).accessIsTrial)
    }

    @Test
    fun gzipCodeParsesLikePlainCode() {
        val payload = TestCodes.payload()
        // use closes the GZIP stream, which writes the gzip trailer before toByteArray reads the
        // buffer.
        val gzipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(payload.toString().toByteArray()) } }
        // URL-safe Base64 without padding, after the gzip scheme prefix.
        val code = "allalia+gzip://" + Base64.getUrlEncoder().withoutPadding().encodeToString(gzipped.toByteArray())

        // Whole profiles are compared, so every parsed field must match the plain code's.
        assertEquals(ConnectionCodeParser.parseAndroidProfile(TestCodes.encode(payload)), ConnectionCodeParser.parseAndroidProfile(code))
    }

    @Test
    fun codesForOtherKindsVersionsPlatformsOrSchemesAreRejected() {
        // Returns the exception's message, so each case can check the exact text.
        fun rejected(code: String) = assertThrows(IllegalArgumentException::class.java) { ConnectionCodeParser.parseAndroidProfile(code) }.message

        assertEquals("Unsupported connection code kind.", rejected(TestCodes.encode(TestCodes.payload().put("kind", "other"))))
        assertEquals("Unsupported connection code version.", rejected(TestCodes.encode(TestCodes.payload().put("version", 2))))
        // A payload without the client object is taken as a desktop code.
        assertEquals("This code targets desktop. Import an Android-targeted code.", rejected(TestCodes.encode(TestCodes.payload().apply { remove("client") })))
        assertEquals("Unsupported connection code scheme.", rejected(TestCodes.encode(TestCodes.payload()).replace("allalia://", "https://")))
        // A code without auth must fail, but neither the exception type nor its message is
        // checked.
        assertThrows(Exception::class.java) { ConnectionCodeParser.parseAndroidProfile(TestCodes.encode(TestCodes.payload().apply { remove("auth") })) }
    }
}
