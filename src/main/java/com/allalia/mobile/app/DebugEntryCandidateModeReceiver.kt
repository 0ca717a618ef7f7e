/*
 * Lets a broadcast set or clear a stored entry candidate mode string, but only in debuggable
 * builds. The mode extra is trimmed and lowercased. A blank value or normal removes the preference
 * key, any other value is stored, and each change is logged.
 */
package com.allalia.mobile.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo

class DebugEntryCandidateModeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Non-debuggable apps ignore every broadcast and change nothing.
        val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (!debuggable) {
            return
        }
        val raw = intent.getStringExtra(EXTRA_MODE).orEmpty().trim().lowercase()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (raw.isBlank() || raw == "normal") {
            prefs.edit().remove(KEY_ENTRY_CANDIDATE_MODE).apply()
            MobileDiagnosticLog.info("debug_entry_candidate_mode_cleared")
            return
        }

        // Values are stored without being checked against a known set of modes.
        prefs.edit().putString(KEY_ENTRY_CANDIDATE_MODE, raw).apply()
        MobileDiagnosticLog.info("debug_entry_candidate_mode_set mode=$raw")
    }

    companion object {
        const val ACTION_SET_ENTRY_CANDIDATE_MODE = "com.allalia.mobile.action.DEBUG_SET_ENTRY_CANDIDATE_MODE"
        const val EXTRA_MODE = "mode"
        private const val PREFS = "allalia_debug_entry_candidate"
        private const val KEY_ENTRY_CANDIDATE_MODE = "entry_candidate_mode"
    }
}
