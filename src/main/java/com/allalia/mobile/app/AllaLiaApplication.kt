/*
 * Initializes the diagnostic log at process start and exposes a profile preferences name.
 */
package com.allalia.mobile.app

import android.app.Application

class AllaLiaApplication : Application() {
    val profilePrefsName: String = "allalia_secure_profile"

    override fun onCreate() {
        super.onCreate()
        MobileDiagnosticLog.init(this)
    }
}
