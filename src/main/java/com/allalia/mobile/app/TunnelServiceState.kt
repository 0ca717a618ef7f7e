/*
 * Tunnel lifecycle phases carried in each status published on the bus.
 */
package com.allalia.mobile.app

enum class TunnelServiceState {
    Idle,
    Starting,
    Running,
    Stopping,
    Error
}
