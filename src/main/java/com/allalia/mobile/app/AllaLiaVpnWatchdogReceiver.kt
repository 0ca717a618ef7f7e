/*
 * Handles watchdog broadcasts: restarts the VPN service when the tunnel is desired but inactive,
 * and reschedules itself while desired.
 */
package com.allalia.mobile.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AllaLiaVpnWatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        MobileDiagnosticLog.init(context)
        if (intent?.action != AllaLiaVpnWatchdog.ACTION) return
        val desired = AllaLiaVpnPersistence.isDesired(context)
        val active = AllaLiaVpnService.isTunnelActive()
        MobileDiagnosticLog.info("vpn_watchdog_tick desired=$desired active=$active")
        if (desired && !active) {
            MobileDiagnosticLog.warn("vpn_watchdog_restart")
            AllaLiaVpnService.start(context)
        }
        // Rescheduling depends only on the desired flag, not on the restart, so ticks stop once
        // the tunnel is no longer desired.
        if (desired) {
            AllaLiaVpnWatchdog.schedule(context)
        }
    }
}
