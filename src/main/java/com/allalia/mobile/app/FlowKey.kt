/*
 * Keys a flow by client and remote Int IPs and ports, compared field by field.
 */
package com.allalia.mobile.app

internal data class FlowKey(
    val clientIp: Int,
    val remoteIp: Int,
    val clientPort: Int,
    val remotePort: Int
)
