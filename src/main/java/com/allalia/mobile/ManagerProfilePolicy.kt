/*
 * Pairs a profile identifier with a state, both kept as plain strings.
 */
package com.allalia.mobile

data class ManagerProfilePolicy(
    val profileId: String,
    val profileState: String
)
