package com.allalia.mobile.app

/**
 * One native UDP association is shared per relay address, token and session.
 */
data class NativeUdpAssociationKey(
    val relayHost: String,
    val relayPort: Int,
    val token: String,
    val sessionId: String,
)
