package com.allalia.mobile.app

import kotlin.text.Regex

/**
 * Aliases is a pattern, so one entry can match several spellings.
 */
internal data class CountryName(
    val displayName: String,
    val aliases: Regex,
)
