/*
 * Immutable holder for host, port, base path, HTTP/2 flag and upload mode, which defaults to
 * "stream".
 */
package com.allalia.mobile

data class HttpSplitConfig(
  val publicHost: String?,
  val publicPort: Int,
  val basePath: String,
  val requireHttp2: Boolean,
  val uploadMode: String = "stream",
)
