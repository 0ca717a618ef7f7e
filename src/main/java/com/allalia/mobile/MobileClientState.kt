/*
 * Builds the starting snapshot for a device with no imported profile: state ImportRequired, access
 * Unknown, empty code and targets, and messages asking for an import.
 */
package com.allalia.mobile

fun defaultMobileClientSnapshot(): MobileClientSnapshot =
    MobileClientSnapshot(
        profileName = "Android two-hop profile",
        profileId = "import-required",
        connectionCode = "",
        state = ClientTopLevelState.ImportRequired,
        profileAccessState = ProfileAccessState.Unknown,
        profileAccessMessage = "Manager profile status has not been checked yet.",
        entryTarget = "",
        exitTarget = "",
        lastMessage = "Import an Android connection code to configure this device."
    )
