/*
 * Keeps an imported profile and a trial-usage flag in SharedPreferences under fixed keys. save
 * writes the four profile keys in one synchronous commit and throws if it fails. read rebuilds the
 * record only when all four keys are present, and clear removes them. The trial keys are separate,
 * so clear leaves the trial flag set.
 */
package com.allalia.mobile

import android.content.SharedPreferences

class PersistedProfileStore(private val preferences: SharedPreferences) {
    fun save(record: PersistedProfileRecord) {
        // commit writes synchronously and reports success, so a failed save reaches the caller as
        // an exception.
        val committed = preferences.edit()
            .putString(KEY_CONNECTION_CODE, record.connectionCode)
            .putString(KEY_PROFILE_ID, record.profileId)
            .putString(KEY_PROFILE_NAME, record.profileName)
            .putString(KEY_IMPORTED_AT, record.importedAt)
            .commit()
        if (!committed) {
            throw IllegalStateException("Failed to save Android profile.")
        }
    }

    fun hasTrialBeenUsed(): Boolean = preferences.getBoolean(KEY_TRIAL_USED, false)

    fun markTrialUsed(codeId: String?, importedAt: String) {
        val editor = preferences.edit()
            .putBoolean(KEY_TRIAL_USED, true)
            .putString(KEY_TRIAL_USED_AT, importedAt)
        // A null or blank codeId leaves any earlier stored trial code id in place rather than
        // clearing it.
        if (!codeId.isNullOrBlank()) {
            editor.putString(KEY_TRIAL_CODE_ID, codeId)
        }
        if (!editor.commit()) {
            throw IllegalStateException("Failed to save trial usage flag.")
        }
    }

    fun read(): PersistedProfileRecord? {
        // If any one of the keys is missing, read returns null, so a partial write counts as no
        // profile.
        val connectionCode = preferences.getString(KEY_CONNECTION_CODE, null) ?: return null
        val profileId = preferences.getString(KEY_PROFILE_ID, null) ?: return null
        val profileName = preferences.getString(KEY_PROFILE_NAME, null) ?: return null
        val importedAt = preferences.getString(KEY_IMPORTED_AT, null) ?: return null
        return PersistedProfileRecord(connectionCode, profileId, profileName, importedAt)
    }

    fun clear() {
        preferences.edit()
            .remove(KEY_CONNECTION_CODE)
            .remove(KEY_PROFILE_ID)
            .remove(KEY_PROFILE_NAME)
            .remove(KEY_IMPORTED_AT)
            .commit()
    }

    companion object {
        private const val KEY_CONNECTION_CODE = "allalia.connection_code"
        private const val KEY_PROFILE_ID = "allalia.profile_id"
        private const val KEY_PROFILE_NAME = "allalia.profile_name"
        private const val KEY_IMPORTED_AT = "allalia.imported_at"
        private const val KEY_TRIAL_USED = "allalia.trial_used"
        private const val KEY_TRIAL_CODE_ID = "allalia.trial_code_id"
        private const val KEY_TRIAL_USED_AT = "allalia.trial_used_at"
    }
}
