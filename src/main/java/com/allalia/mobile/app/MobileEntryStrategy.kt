package com.allalia.mobile.app

import com.allalia.mobile.ImportedConnectionProfile

/**
 * One way to reach the entry relay: the profile to connect with, plus ByeDPI arguments when the
 * strategy runs the local desync engine (null for direct strategies).
 */
data class MobileEntryStrategy(
    val id: String,
    val profile: ImportedConnectionProfile,
    val byedpiArgs: List<String>? = null,
    val source: String,
    val nodeId: String? = null,
    val regionId: String? = null,
    val regionName: String? = null,
)
