package com.allalia.mobile.app

object DirectExitControlPolicy {
    /**
     * Direct exit control opens for every user not flagged Russian.
     */
    fun shouldOpen(isRussianUser: Boolean): Boolean {
        return !isRussianUser
    }
}
