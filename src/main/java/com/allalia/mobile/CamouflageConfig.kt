/*
 * Immutable settings bundle in which only httpSplit has a default (null), while nullable
 * serverName, wsHost and wsPath still need explicit arguments.
 */
package com.allalia.mobile

data class CamouflageConfig(
    val mode: String,
    val serverName: String?,
    val alpn: List<String>,
    val wsHost: String?,
    val wsPath: String?,
    val desync: DesyncConfig,
    val httpSplit: HttpSplitConfig? = null,
)
