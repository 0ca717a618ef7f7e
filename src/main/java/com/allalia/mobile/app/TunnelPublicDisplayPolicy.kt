/*
 * Turns raw region and strategy identifiers into user-facing labels, hiding anything unrecognised
 * behind generic fallbacks; connected combines both labels into one status line.
 */
package com.allalia.mobile.app

object TunnelPublicDisplayPolicy {
    /**
     * Matches entry-N or entry-ru-N anywhere in the text, in any letter case, for N from 1 to 4.
     */
    private val ENTRY_NUMBER = Regex("entry(?:-ru)?-([1-4])", RegexOption.IGNORE_CASE)

    fun connected(regionName: String?, strategyId: String?): TunnelPublicDisplay {
        val exit = publicRegionName(regionName)
        val entry = publicEntryName(strategyId)
        return TunnelPublicDisplay(
            statusMessage = "$exit / $entry",
            entryLabel = entry,
            exitLabel = exit
        )
    }

    private fun publicEntryName(value: String?): String {
        val normalized = value.orEmpty().lowercase()
        // These two substrings are tested first, so they win over any entry number in the same
        // value; null or unmatched input gives plain "entry".
        if (normalized.contains("beget-")) return "entry-5"
        if (normalized.contains("onegb-")) return "entry-6"
        val match = ENTRY_NUMBER.find(value.orEmpty())
        return match?.groupValues?.getOrNull(1)?.let { "entry-$it" } ?: "entry"
    }

    private fun publicRegionName(value: String?): String {
        // Null gives the fallback; other input is trimmed and lowercased, so " Praha " maps to
        // Чехия.
        val normalized = value?.trim()?.lowercase() ?: return "Авто"
        return when (normalized) {
            "usa", "us", "united states", "сша" -> "США"
            "nl", "holland", "netherlands", "нидерланды" -> "Нидерланды"
            "cz", "czech", "czechia", "чехия" -> "Чехия"
            "de", "germany", "deutschland", "германия" -> "Германия"
            "eu", "europe", "европа" -> "Европа"
            "prague", "praha", "прага" -> "Чехия"
            else -> "Авто"
        }
    }
}
