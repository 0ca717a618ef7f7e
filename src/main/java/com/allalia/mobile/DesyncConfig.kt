/*
 * Carries desync settings; the parser fills mode from off, auto or byedpi.
 */
package com.allalia.mobile

data class DesyncConfig(val mode: String, val localHost: String?, val localPort: Int?)
