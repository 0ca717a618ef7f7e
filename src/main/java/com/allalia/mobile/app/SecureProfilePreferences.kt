/*
 * Opens the store for profile data using an AES-256-GCM master key, with keys encrypted by
 * AES-256-SIV and values by AES-256-GCM. If building the key or the store throws, release builds
 * fail with IllegalStateException. Debuggable builds instead get a plain store under a different
 * file name, so entries already in one store are not seen through the other.
 */
package com.allalia.mobile.app

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object SecureProfilePreferences {
    private const val FALLBACK_STORE_NAME = "allalia_mobile"
    private const val ENCRYPTED_STORE_NAME = "allalia_mobile_secure"

    fun open(context: Context): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                ENCRYPTED_STORE_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (error: Exception) {
            // Only debuggable builds fall back to unencrypted storage.
            val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            // The original keystore or crypto exception is kept as the cause, so the real failure
            // stays visible.
            if (!debuggable) throw IllegalStateException("Encrypted profile storage is unavailable.", error)
            context.getSharedPreferences(FALLBACK_STORE_NAME, Context.MODE_PRIVATE)
        }
    }
}
