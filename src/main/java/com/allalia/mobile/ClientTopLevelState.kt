/*
 * Lists the client's top-level states; declaration order sets each constant's ordinal and values()
 * order.
 */
package com.allalia.mobile

enum class ClientTopLevelState {
    ImportRequired,
    Disconnected,
    ConnectingEntry,
    ConnectingExit,
    Connected,
    Reconnecting,
    Revoked,
    Error,
}
