/*
 * Snapshot of tunnel state with a user message; connection details are optional.
 */
package com.allalia.mobile.app

data class TunnelServiceStatus(
    val state: TunnelServiceState,
    val message: String,
    val clientIp: String? = null,
    val clientCountry: String? = null,
    val entryTarget: String? = null,
    val exitTarget: String? = null
)
