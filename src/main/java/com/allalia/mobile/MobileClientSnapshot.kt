/*
 * Holds one immutable view of the client: profile identity, connection code, top-level and access
 * states, targets, and access-expiry details.
 */
package com.allalia.mobile

data class MobileClientSnapshot(
    val profileName: String,
    val profileId: String,
    val connectionCode: String,
    val state: ClientTopLevelState,
    val profileAccessState: ProfileAccessState,
    val profileAccessMessage: String,
    val entryTarget: String,
    val exitTarget: String,
    val lastMessage: String,
    val clientIp: String? = null,
    val clientCountry: String? = null,
    val accessValidUntil: String? = null,
    val accessDaysRemaining: Long? = null,
    val accessExpiresSoon: Boolean = false,
    val accessExpired: Boolean = false,
    val accessExpiryMessage: String? = null
)
