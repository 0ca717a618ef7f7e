package com.allalia.mobile.app

import android.content.Context
import android.content.SharedPreferences
import java.net.InetAddress
import java.util.Locale

/**
 * Decides where each connection leaves (RouteAction), from the user's country and the direct
 * whitelist. Russian and non-Russian users each have their own whitelist; the one for the
 * current mode is active. The country override and both whitelists are kept in preferences; the
 * detected country is kept in memory only.
 */
object RoutePolicy {
    private const val PREFS = "allalia_route_policy"
    private const val KEY_OVERRIDE = "user_country_override"
    private const val KEY_WHITELIST_RU = "whitelist_ru"
    private const val KEY_WHITELIST_NON_RU = "whitelist_non_ru"

    /** What a reset restores for Russian users: no default domains. */
    private val defaultRuWhitelist: Set<String> = emptySet()

    private val ipv4Literal = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    @Volatile private var prefs: SharedPreferences? = null
    @Volatile private var ruWhitelist: Set<String> = defaultRuWhitelist
    @Volatile private var nonRuWhitelist: Set<String> = emptySet()

    /** Country code reported by the last successful lookup of the device's public IP. */
    @Volatile var detectedCountry: String? = null

    val userCountry: String?
        get() = detectedCountry

    @Volatile var userCountryOverride: UserCountryOverride = UserCountryOverride.AUTO
        private set

    val activeWhitelist: Set<String>
        get() = if (isRussianUser()) ruWhitelist else nonRuWhitelist

    /** Loads the stored override and whitelists; safe to call again. */
    fun init(context: Context) {
        val stored = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = stored
        // Stored by ordinal, as UserCountryOverride notes.
        userCountryOverride = UserCountryOverride.entries.getOrNull(stored.getInt(KEY_OVERRIDE, 0))
            ?: UserCountryOverride.AUTO
        ruWhitelist = stored.getStringSet(KEY_WHITELIST_RU, null)?.toSet() ?: defaultRuWhitelist
        nonRuWhitelist = stored.getStringSet(KEY_WHITELIST_NON_RU, null)?.toSet() ?: emptySet()
    }

    // Named apart on the JVM from the detectedCountry setter, which has the same signature.
    @JvmName("updateDetectedCountry")
    fun setDetectedCountry(country: String) {
        detectedCountry = country
    }

    fun setOverride(override: UserCountryOverride) {
        userCountryOverride = override
        prefs?.edit()?.putInt(KEY_OVERRIDE, override.ordinal)?.apply()
        MobileDiagnosticLog.info("route_policy_override mode=$override russian=${isRussianUser()}")
    }

    /** The effective country: the override, else the detected country. */
    fun isRussianUser(): Boolean = when (userCountryOverride) {
        UserCountryOverride.RU -> true
        UserCountryOverride.NON_RU -> false
        UserCountryOverride.AUTO -> detectedCountry.equals("RU", ignoreCase = true)
    }

    fun addToWhitelist(domain: String) {
        val normalized = normalizeDomain(domain) ?: return
        storeActiveWhitelist(activeWhitelist + normalized)
    }

    fun removeFromWhitelist(domain: String) {
        storeActiveWhitelist(activeWhitelist - domain)
    }

    /** Russian users get the default whitelist back; everyone else gets an empty one. */
    fun resetWhitelist() {
        storeActiveWhitelist(if (isRussianUser()) defaultRuWhitelist else emptySet())
    }

    /**
     * Follows the rule order of SingBoxConfigBuilder: local addresses and whitelisted hosts leave
     * directly, except that forced-foreign suffixes always take the foreign route; Russian
     * suffixes take the entry relay's single hop; everything else is foreign, two hops for
     * Russian users and the direct exit for the rest.
     */
    fun determineRoute(host: String, ip: String): RouteAction {
        val foreign = if (isRussianUser()) RouteAction.FOREIGN_DOUBLE else RouteAction.FOREIGN_SINGLE
        val whitelist = activeWhitelist.toList()
        return when {
            isLocalAddress(ip) -> RouteAction.DIRECT
            TrafficRuleSets.shouldForceForeignProxy(host) -> foreign
            TrafficRuleSets.matches(host, whitelist) || TrafficRuleSets.matches(ip, whitelist) -> RouteAction.DIRECT
            TrafficRuleSets.matches(host, SingBoxConfigBuilder.ruDomainSuffixes) -> RouteAction.RU_SINGLE
            else -> foreign
        }
    }

    private fun storeActiveWhitelist(domains: Set<String>) {
        val russian = isRussianUser()
        if (russian) ruWhitelist = domains else nonRuWhitelist = domains
        prefs?.edit()?.putStringSet(if (russian) KEY_WHITELIST_RU else KEY_WHITELIST_NON_RU, domains)?.apply()
    }

    private fun normalizeDomain(domain: String): String? =
        domain.trim().trim('.').lowercase(Locale.ROOT).takeIf { it.isNotEmpty() }

    /** Loopback, private and link-local literals; names are never resolved here. */
    private fun isLocalAddress(ip: String): Boolean {
        if (!ip.matches(ipv4Literal) && !ip.contains(':')) return false
        val address = runCatching { InetAddress.getByName(ip) }.getOrNull() ?: return false
        return address.isLoopbackAddress || address.isSiteLocalAddress ||
            address.isLinkLocalAddress || address.isAnyLocalAddress
    }
}
