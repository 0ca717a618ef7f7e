/*
 * Returns the package names to bypass, which is just the given own package name in a one-element
 * list.
 */
package com.allalia.mobile.app

object BypassedAndroidPackages {
    fun allFor(selfPackageName: String): List<String> = listOf(selfPackageName)
}
