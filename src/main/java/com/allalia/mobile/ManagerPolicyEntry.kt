/*
 * Pairs a profile id with its state; equality compares both fields.
 */
package com.allalia.mobile

data class ManagerPolicyEntry(val profileId: String, val profileState: String)
