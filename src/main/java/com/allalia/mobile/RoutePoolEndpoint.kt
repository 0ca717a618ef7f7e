/*
 * Describes one pool endpoint: priority, entry and exit sections, tokens, health check address and
 * expected body text, transport settings, and optional native UDP entry.
 */
package com.allalia.mobile

data class RoutePoolEndpoint(
    val id: String,
    val priority: Int,
    val entry: RouteSection,
    val exit: RouteSection,
    val clientToken: String,
    val exitClientToken: String?,
    val relayToken: String?,
    val healthcheckUrl: String,
    val healthExpectedBodyContains: String,
    val transport: TransportConfig,
    val entryNativeUdpHost: String?,
    val entryNativeUdpPort: Int?,
    val nativeUdpEnabled: Boolean,
)
