/*
 * Holds the four strings the store saves and reads as one unit.
 */
package com.allalia.mobile

data class PersistedProfileRecord(
    val connectionCode: String,
    val profileId: String,
    val profileName: String,
    val importedAt: String
)
