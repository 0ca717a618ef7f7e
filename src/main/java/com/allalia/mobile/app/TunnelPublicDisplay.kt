/*
 * Text shown to the user for a connected tunnel.
 */
package com.allalia.mobile.app

data class TunnelPublicDisplay(
    val statusMessage: String,
    val entryLabel: String,
    val exitLabel: String
)
