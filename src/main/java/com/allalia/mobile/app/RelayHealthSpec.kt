package com.allalia.mobile.app

/**
 * The entry MUX health check: a GET of [path] on [host]:[port] through the relay passes when the
 * status is in [acceptedStatuses] and, unless [expectedBody] is blank, the body contains it.
 */
data class RelayHealthSpec(
    val host: String,
    val port: Int,
    val path: String,
    val expectedBody: String,
    val acceptedStatuses: Set<Int>,
)
