package com.allalia.mobile.app

import com.allalia.mobile.ImportedConnectionProfile

/** An entry endpoint offered by the remote config; lower priority is tried first. */
data class MobileRemoteCandidate(
    val id: String,
    val priority: Int,
    val profile: ImportedConnectionProfile,
    val byedpiArgs: List<String>?,
    val nodeId: String,
    val regionId: String?,
    val regionName: String?,
)
