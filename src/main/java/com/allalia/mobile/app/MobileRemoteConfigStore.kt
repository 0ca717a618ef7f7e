package com.allalia.mobile.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-profile cache of the last remote config that yielded candidates, and the config URLs a
 * trusted config named. Kept in the app's profile preferences, since configs carry tokens.
 */
object MobileRemoteConfigStore {
    private const val KEY_CONFIG = "mobile_remote_config:"
    private const val KEY_SAVED_AT = "mobile_remote_config_saved_at:"
    private const val KEY_CONFIG_URLS = "mobile_remote_config_urls:"

    fun save(context: Context, profileId: String, config: String) {
        prefs(context).edit()
            .putString(KEY_CONFIG + profileId, config)
            .putLong(KEY_SAVED_AT + profileId, System.currentTimeMillis())
            .apply()
    }

    /** The cached config if saved at most maxAgeMs ago; null when missing, stale or unreadable. */
    fun readFresh(context: Context, profileId: String, maxAgeMs: Long): JSONObject? {
        val prefs = prefs(context)
        val savedAt = prefs.getLong(KEY_SAVED_AT + profileId, 0L)
        // A clock set backwards gives a negative age, which also counts as stale.
        if (savedAt <= 0L || System.currentTimeMillis() - savedAt !in 0L..maxAgeMs) return null
        val text = prefs.getString(KEY_CONFIG + profileId, null) ?: return null
        return runCatching { JSONObject(text) }.getOrNull()
    }

    fun configUrls(context: Context, profileId: String): List<String> {
        val text = prefs(context).getString(KEY_CONFIG_URLS + profileId, null) ?: return emptyList()
        val array = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        return List(array.length()) { array.optString(it) }.filter { it.isNotBlank() }
    }

    fun saveConfigUrls(context: Context, profileId: String, urls: List<String>) {
        prefs(context).edit()
            .putString(KEY_CONFIG_URLS + profileId, JSONArray(urls).toString())
            .apply()
    }

    private fun prefs(context: Context) =
        SecureProfilePreferences.open(context.applicationContext)
}
