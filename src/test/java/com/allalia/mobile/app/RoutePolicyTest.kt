/*
 * Exercises RoutePolicy, a process-wide object backed by preferences, together with the remote
 * rules held by TrafficRuleSets. determineRoute turns a host and address into a RouteAction.
 * Whitelisted hosts and the private address shown go DIRECT, and the .ru hosts shown go RU_SINGLE.
 * Forced-foreign suffixes and other hosts go FOREIGN_SINGLE for a non-Russian user and
 * FOREIGN_DOUBLE for a Russian one. The user counts as Russian by the override if one is set,
 * otherwise by the detected country. A separate whitelist is kept for each country choice, and
 * both survive init.
 */
package com.allalia.mobile.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoutePolicyTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun freshPolicy() {
        // RoutePolicy is a process-wide object; load this test's empty preferences into it.
        RoutePolicy.init(context)
        RoutePolicy.detectedCountry = null
        // An empty remote config removes any forced-foreign suffixes left by another test.
        TrafficRuleSets.applyRemoteConfig(JSONObject())
    }

    @After
    fun clearRemoteRules() {
        // TrafficRuleSets keeps its state between tests, so the rules are cleared again
        // afterwards.
        TrafficRuleSets.applyRemoteConfig(JSONObject())
    }

    @Test
    fun routeFollowsWhitelistForcedForeignAndEffectiveCountry() {
        TrafficRuleSets.applyRemoteConfig(
            JSONObject().put("force_foreign_suffixes", JSONArray().put("forced.example")),
        )

        // AUTO with a detected non-Russian country: foreign traffic takes the direct exit.
        RoutePolicy.setDetectedCountry("DE")
        assertFalse(RoutePolicy.isRussianUser())
        // This entry matches online.bank.example below despite its spaces, capitals and trailing
        // dot, and it covers subdomains.
        RoutePolicy.addToWhitelist(" Bank.Example. ")
        RoutePolicy.addToWhitelist("forced.example")
        RoutePolicy.addToWhitelist("shop.ru")
        assertEquals(RouteAction.DIRECT, RoutePolicy.determineRoute("online.bank.example", "198.51.100.7"))
        assertEquals(RouteAction.DIRECT, RoutePolicy.determineRoute("shop.ru", "198.51.100.8"))
        // A dotless host on a 192.168 address goes direct without being whitelisted.
        assertEquals(RouteAction.DIRECT, RoutePolicy.determineRoute("printer", "192.168.1.20"))
        // Forced-foreign wins over the whitelist, as in SingBoxConfigBuilder's rule order.
        assertEquals(RouteAction.FOREIGN_SINGLE, RoutePolicy.determineRoute("cdn.forced.example", "198.51.100.9"))
        // news.ru is not whitelisted but still takes the Russian single hop.
        assertEquals(RouteAction.RU_SINGLE, RoutePolicy.determineRoute("news.ru", "198.51.100.10"))
        assertEquals(RouteAction.FOREIGN_SINGLE, RoutePolicy.determineRoute("site.example", "198.51.100.11"))

        // AUTO with a detected Russian country: two hops, and the Russian whitelist (empty) applies.
        RoutePolicy.setDetectedCountry("ru")
        assertTrue(RoutePolicy.isRussianUser())
        assertEquals(RouteAction.FOREIGN_DOUBLE, RoutePolicy.determineRoute("site.example", "198.51.100.11"))
        // For a Russian user the non-Russian whitelist no longer applies, so the bank host goes
        // through two hops.
        assertEquals(RouteAction.FOREIGN_DOUBLE, RoutePolicy.determineRoute("online.bank.example", "198.51.100.7"))
        assertEquals(RouteAction.RU_SINGLE, RoutePolicy.determineRoute("shop.ru", "198.51.100.8"))

        // The override beats the detected country in both directions.
        RoutePolicy.setOverride(UserCountryOverride.NON_RU)
        assertEquals(RouteAction.FOREIGN_SINGLE, RoutePolicy.determineRoute("site.example", "198.51.100.11"))
        // NON_RU brings back the non-Russian whitelist, so the bank host is direct again.
        assertEquals(RouteAction.DIRECT, RoutePolicy.determineRoute("online.bank.example", "198.51.100.7"))
        RoutePolicy.setDetectedCountry("DE")
        RoutePolicy.setOverride(UserCountryOverride.RU)
        // The RU override beats a detected DE.
        assertEquals(RouteAction.FOREIGN_DOUBLE, RoutePolicy.determineRoute("site.example", "198.51.100.11"))
    }

    @Test
    fun overrideAndWhitelistsSurviveInitAndResetClearsOnlyTheActiveOne() {
        // Each addition goes into the list of the current override: gosuslugi.example into the
        // Russian list, and bank.example and mail.example into the non-Russian one.
        RoutePolicy.setOverride(UserCountryOverride.RU)
        RoutePolicy.addToWhitelist("gosuslugi.example")
        RoutePolicy.setOverride(UserCountryOverride.NON_RU)
        RoutePolicy.addToWhitelist("bank.example")
        RoutePolicy.addToWhitelist("mail.example")
        RoutePolicy.removeFromWhitelist("mail.example")

        // Reloading from preferences keeps the override and the non-Russian list, without the
        // removed entry.
        RoutePolicy.init(context)
        assertEquals(UserCountryOverride.NON_RU, RoutePolicy.userCountryOverride)
        assertEquals(setOf("bank.example"), RoutePolicy.activeWhitelist)

        // A non-Russian reset clears that list; the Russian list is untouched.
        RoutePolicy.resetWhitelist()
        RoutePolicy.setOverride(UserCountryOverride.RU)
        assertEquals(setOf("gosuslugi.example"), RoutePolicy.activeWhitelist)
        // A Russian reset restores the default list, which the app ships empty.
        RoutePolicy.resetWhitelist()
        // After the Russian reset, a reload keeps the RU override and the now-empty Russian list.
        RoutePolicy.init(context)
        assertEquals(UserCountryOverride.RU, RoutePolicy.userCountryOverride)
        assertEquals(emptySet<String>(), RoutePolicy.activeWhitelist)
        RoutePolicy.setOverride(UserCountryOverride.NON_RU)
        // The non-Russian list stays empty because the first reset cleared it.
        assertEquals(emptySet<String>(), RoutePolicy.activeWhitelist)
    }
}
