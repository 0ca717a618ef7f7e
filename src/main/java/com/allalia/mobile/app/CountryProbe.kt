/*
 * Holds a probe URL plus the keys naming its IP and country fields.
 */
package com.allalia.mobile.app

internal data class CountryProbe(
    val url: String,
    val ipKey: String,
    val countryKey: String
)
