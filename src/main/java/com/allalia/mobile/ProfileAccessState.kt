/*
 * Lists the profile access states; the default snapshot starts at Unknown.
 */
package com.allalia.mobile

enum class ProfileAccessState {
    Unknown,
    Active,
    Revoked,
    Unmanaged
}
