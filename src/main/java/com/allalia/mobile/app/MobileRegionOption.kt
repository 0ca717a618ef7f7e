package com.allalia.mobile.app

/** A region the user can pick in settings. */
data class MobileRegionOption(
    val id: String,
    val name: String,
)
