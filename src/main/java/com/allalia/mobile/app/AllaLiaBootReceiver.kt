package com.allalia.mobile.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.UserManager

/** Restores the owned VPN after Android completes a reboot. */
class AllaLiaBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        MobileDiagnosticLog.init(context)
        val action = intent?.action ?: "unknown"
        val desired = AllaLiaVpnPersistence.isDesired(context)
        MobileDiagnosticLog.info("boot_receiver action=$action desired=$desired")
        // Only an explicit false waits. A missing UserManager lets the start go ahead.
        if (context.getSystemService(UserManager::class.java)?.isUserUnlocked == false) {
            // Nothing is started until the user has unlocked the device.
            MobileDiagnosticLog.info("boot_receiver_waiting_for_user_unlock")
            return
        }
        // Nothing starts unless the user last chose the VPN on. The watchdog alarm is armed after
        // the start request.
        if (desired) {
            AllaLiaVpnService.start(context)
            AllaLiaVpnWatchdog.schedule(context)
        }
    }
}
