/*
 * Gives the host and port for a route section's control and data channels.
 */
package com.allalia.mobile

data class RouteSection(
    val controlHost: String,
    val controlPort: Int,
    val dataHost: String,
    val dataPort: Int,
)
