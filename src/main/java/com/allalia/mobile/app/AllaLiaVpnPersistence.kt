/*
 * Persists whether the user wants the VPN kept on, in a private SharedPreferences file, so code
 * such as the boot receiver can read it after a restart. Writes go through apply, so they are
 * asynchronous.
 */
package com.allalia.mobile.app

import android.content.Context

/** Records whether the user wants the VPN to stay enabled. */
object AllaLiaVpnPersistence {
    private const val KEY_DESIRED = "vpn_desired"
    private const val PREFS = "allalia_vpn_persistence"

    fun setDesired(context: Context, desired: Boolean) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DESIRED, desired)
            .apply()
        MobileDiagnosticLog.info("vpn_desired_state desired=$desired")
    }

    /**
     * Returns false when nothing has been stored yet.
     */
    fun isDesired(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_DESIRED, false)
}
