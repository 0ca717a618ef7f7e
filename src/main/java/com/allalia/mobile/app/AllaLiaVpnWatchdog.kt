/*
 * Arms one wake-up alarm that sends a broadcast to the watchdog receiver 15 minutes later in
 * elapsed realtime, and can cancel it again. Both schedule and cancel build the same PendingIntent
 * from the same request code, action and target, so cancel matches what schedule set.
 */
package com.allalia.mobile.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** Schedules a wake-up alarm that lets the VPN be restored when the user enabled it. */
object AllaLiaVpnWatchdog {
    const val ACTION = "com.allalia.mobile.action.VPN_WATCHDOG"
    private const val INTERVAL_MS = 900_000L
    private const val REQUEST_CODE = 4102

    fun schedule(context: Context) {
        val appContext = context.applicationContext
        val alarms = appContext.getSystemService(AlarmManager::class.java) ?: return
        // Elapsed realtime keeps counting through deep sleep and ignores wall-clock changes;
        // 900,000 ms is 15 minutes.
        val due = SystemClock.elapsedRealtime() + INTERVAL_MS
        // This is a one-shot alarm that may fire during Doze; a later call with an equal
        // PendingIntent replaces the pending alarm.
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, due, pendingIntent(appContext))
        MobileDiagnosticLog.info("vpn_watchdog_scheduled interval_ms=$INTERVAL_MS")
    }

    fun cancel(context: Context) {
        val appContext = context.applicationContext
        appContext.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent(appContext))
        MobileDiagnosticLog.info("vpn_watchdog_cancelled")
    }

    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, AllaLiaVpnWatchdogReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
}
