/*
 * Pairs a country's display name with a regex that matches its alternative names.
 */
package com.allalia.mobile.app

internal data class CountryName(
    val displayName: String,
    val aliases: Regex,
)
