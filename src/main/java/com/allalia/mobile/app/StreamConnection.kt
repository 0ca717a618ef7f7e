/*
 * Bundles an input stream, an output stream, a close callback and an optional set of feature names
 * into one connection value.
 */
package com.allalia.mobile.app

import java.io.InputStream
import java.io.OutputStream

/**
 * Closing goes through the close callback rather than through the streams, and features defaults
 * to empty.
 */
data class StreamConnection(
    val input: InputStream,
    val output: OutputStream,
    val close: () -> Unit,
    val features: Set<String> = emptySet()
)
