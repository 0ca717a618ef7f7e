/*
 * Turns a route name into the countries it mentions, in order of first mention, joined with " - "
 * when at least two distinct countries match.
 */
package com.allalia.mobile.app

private val countries = listOf(
    CountryName("Russia", Regex("\\b(russia|russian|ru)\\b", RegexOption.IGNORE_CASE)),
    CountryName("Germany", Regex("\\b(germany|german|de)\\b", RegexOption.IGNORE_CASE)),
    CountryName("USA", Regex("\\b(usa|united states|us)\\b", RegexOption.IGNORE_CASE)),
)

fun String.toCountryRouteDisplayName(): String {
    val found = countries
        .mapNotNull { country ->
            country.aliases.find(this)?.range?.first?.let { it to country.displayName }
        }
        .sortedBy { it.first }
        .map { it.second }
        .distinct()

    // For "de to ru", matches at 0 and 6 give "Germany - Russia".
    return if (found.size >= 2) found.joinToString(" - ") else this
}
