/*
 * Bundles a chosen underlying network with its socket factory, signature, and cellular and metered
 * flags.
 */
package com.allalia.mobile.app

import android.net.Network
import javax.net.SocketFactory

data class UnderlyingNetworkSelection(
    val network: Network,
    val socketFactory: SocketFactory,
    val signature: String,
    val cellular: Boolean,
    val metered: Boolean,
)
