package com.allalia.mobile.app

/**
 * Represents a connection code which arrived through an external Android entry point.
 *
 * [source] tells whether the code came from a deep link or from shared text.
 */
data class IncomingConnectionCode(
    val code: String,
    val source: String
)
