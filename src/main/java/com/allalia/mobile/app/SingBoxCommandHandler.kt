/*
 * Answers sing-box command-server callbacks. Stop and reload requests are only reported as status
 * text through statusPublisher. The system proxy is always reported as unavailable and disabled.
 * Debug messages go to MobileDiagnosticLog with a sing_box prefix.
 */
package com.allalia.mobile.app

import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.SystemProxyStatus

internal class SingBoxCommandHandler(
    private val statusPublisher: (String) -> Unit,
) : CommandServerHandler {
    override fun serviceStop() {
        statusPublisher("sing-box requested service stop.")
    }

    override fun serviceReload() {
        statusPublisher("sing-box requested service reload.")
    }

    override fun getSystemProxyStatus(): SystemProxyStatus =
        SystemProxyStatus().apply {
            available = false
            enabled = false
        }

    override fun setSystemProxyEnabled(enabled: Boolean) {
        // System proxy is not supported; the request is ignored.
    }

    override fun writeDebugMessage(message: String) {
        MobileDiagnosticLog.info("sing_box $message")
    }
}
