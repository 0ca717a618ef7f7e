package com.allalia.mobile.app

data class RestrictedNetworkAssessment(
    val restrictedLikely: Boolean,
    val validated: Boolean,
    val captivePortal: Boolean,
    val successfulProbes: Int,
    val totalProbes: Int,
    val reason: String,
)
