/*
 * Sends broadcasts through the Robolectric application and idles the main looper so that manifest
 * receivers run, then inspects the started services and scheduled alarms. In the boot and watchdog
 * tests, nothing starts until AllaLiaVpnPersistence records the VPN as desired. After that, each
 * broadcast starts AllaLiaVpnService with START_VPN and arms the watchdog alarm. The debug test
 * reads the entry candidate mode that the debug receiver writes to preferences.
 */
package com.allalia.mobile.app

import android.app.AlarmManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** Sends [intent] as the system would and runs the manifest receiver it reaches. */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Receivers run on the main looper, so without idle the broadcast would not yet be
        // delivered when the assertions run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertStartsVpnAndArmsWatchdog() {
        // nextStartedService removes the intent it returns from the shadow's record, so each
        // started service is checked once.
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, AllaLiaVpnService::class.java), started.component)
        assertEquals("com.allalia.mobile.action.START_VPN", started.action)
        // The alarm's PendingIntent must target the watchdog receiver with its own action, so that
        // a fired alarm comes back as the watchdog broadcast tested below.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        val wakeUp = shadowOf(alarm.operation).savedIntent
        assertEquals(ComponentName(app, AllaLiaVpnWatchdogReceiver::class.java), wakeUp.component)
        assertEquals(AllaLiaVpnWatchdog.ACTION, wakeUp.action)
    }

    @Test
    fun bootRestoresVpnOnlyWhenDesired() {
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).peekNextStartedService())
        assertNull(alarms.peekNextScheduledAlarm())

        AllaLiaVpnPersistence.setDesired(app, true)
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertStartsVpnAndArmsWatchdog()
    }

    @Test
    fun watchdogRestartsAndReschedulesOnlyWhenDesired() {
        // setPackage limits the broadcast to this app's package.
        broadcast(Intent(AllaLiaVpnWatchdog.ACTION).setPackage(app.packageName))
        assertNull(shadowOf(app).peekNextStartedService())
        assertNull(alarms.peekNextScheduledAlarm())

        AllaLiaVpnPersistence.setDesired(app, true)
        broadcast(Intent(AllaLiaVpnWatchdog.ACTION).setPackage(app.packageName))
        assertStartsVpnAndArmsWatchdog()
    }

    @Test
    fun debugReceiverSetsAndClearsEntryCandidateModeTheServiceReads() {
        // The preferences file and key AllaLiaVpnService.readEntryCandidateModeValue reads.
        val prefs = app.getSharedPreferences("allalia_debug_entry_candidate", Context.MODE_PRIVATE)
        fun setMode(mode: String?) = broadcast(
            Intent(DebugEntryCandidateModeReceiver.ACTION_SET_ENTRY_CANDIDATE_MODE).setPackage(app.packageName)
                .apply { if (mode != null) putExtra(DebugEntryCandidateModeReceiver.EXTRA_MODE, mode) }
        )

        // The receiver trims and lower-cases the mode before storing it.
        setMode(" Force_Fallbacks_Only ")
        assertEquals("force_fallbacks_only", prefs.getString("entry_candidate_mode", null))
        // normal is not stored as a value; it removes the key.
        setMode("normal")
        assertNull(prefs.getString("entry_candidate_mode", null))
        setMode("force_fallbacks_after_plain")
        // An intent without the extra also removes the mode stored by the previous call.
        setMode(null)
        assertNull(prefs.getString("entry_candidate_mode", null))
    }
}
