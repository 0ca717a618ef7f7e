/*
 * Stores a region choice for each route pool in SecureProfilePreferences, keyed by pool id, with
 * AUTO as the fallback. selected reads the stored value, normalizes it, writes it back when
 * normalizing changed it, and returns it only if it is AUTO or a valid id. resolvedRegion and
 * regionsForConnection pass that choice to orderedRegions, which builds the candidate regions.
 */
package com.allalia.mobile.app

import android.content.Context
import com.allalia.mobile.ImportedConnectionProfile
import com.allalia.mobile.RoutePoolConfig
import com.allalia.mobile.RoutePoolRegion

object VpnRegionPreferences {
    const val AUTO = "auto"

    private const val KEY_PREFIX = "vpn_region:"

    /**
     * The first character must be a lowercase letter or digit, followed by 1 to 63 letters, digits
     * or hyphens, so ids run from 2 to 64 characters; a one-letter id like "a" falls back to AUTO.
     */
    private val VALID_REGION_ID = Regex("^[a-z0-9][a-z0-9-]{1,63}$")

    fun selected(
        context: Context,
        profile: ImportedConnectionProfile,
    ): String {
        val pool = profile.routePool ?: return AUTO
        val stored = SecureProfilePreferences
            .open(context.applicationContext)
            .getString("$KEY_PREFIX${pool.id}", AUTO)
            ?: AUTO
        val normalized = normalizeSelection(stored)

        // Rewriting only when the text changed (for example " FI" becomes "czechia") means later
        // reads skip this write and the migration log.
        if (normalized != stored) {
            SecureProfilePreferences
                .open(context.applicationContext)
                .edit()
                .putString("$KEY_PREFIX${pool.id}", normalized)
                .apply()
            MobileDiagnosticLog.info(
                "vpn_region_migrated pool=${pool.id} from=$stored to=$normalized",
            )
        }

        // A stored value that fails the pattern is reported as AUTO but stays in storage
        // unchanged.
        return normalized
            .takeIf { it == AUTO || it.matches(VALID_REGION_ID) }
            ?: AUTO
    }

    fun setSelected(
        context: Context,
        profile: ImportedConnectionProfile,
        regionId: String,
    ) {
        // A profile without a route pool ignores the call, and nothing is stored.
        val pool = profile.routePool ?: return
        val normalized = normalizeSelection(regionId)
            .takeIf { it == AUTO || it.matches(VALID_REGION_ID) }
            ?: AUTO
        SecureProfilePreferences
            .open(context.applicationContext)
            .edit()
            .putString("$KEY_PREFIX${pool.id}", normalized)
            .apply()
        MobileDiagnosticLog.info(
            "vpn_region_selected pool=${pool.id} region=$normalized",
        )
    }

    fun resolvedRegion(
        context: Context,
        profile: ImportedConnectionProfile,
    ): RoutePoolRegion? {
        val pool = profile.routePool ?: return null
        val selection = selected(context, profile)
        return orderedRegions(pool, selection).firstOrNull()
    }

    fun regionsForConnection(
        context: Context,
        profile: ImportedConnectionProfile,
    ): List<RoutePoolRegion> {
        val pool = profile.routePool ?: return emptyList()
        return orderedRegions(pool, selected(context, profile))
    }

    internal fun orderedRegions(
        pool: RoutePoolConfig,
        selectedRegionId: String,
    ): List<RoutePoolRegion> {
        if (selectedRegionId != AUTO) {
            // An explicit choice yields only that region, or an empty list if the pool lacks it;
            // other regions are never added.
            return pool.regions.filter { region -> region.id == selectedRegionId }
        }
        val preferred = pool.regions.firstOrNull { region ->
            region.id == pool.defaultRegionId
        } ?: pool.regions.firstOrNull()
                ?: return emptyList()
        // For AUTO with regions [a, b, c] and default b, the result is [b, a, c]. Without a
        // matching default, the first region leads.
        return listOf(preferred) + pool.regions.filterNot { region ->
            region.id == preferred.id
        }
    }

    // Trims and lowercases the selection; legacy Finland selections map to Czechia.
    internal fun normalizeSelection(regionId: String): String =
        when (regionId.trim().lowercase()) {
            "helsinki", "finland", "fi" -> "czechia"
            else -> regionId.trim().lowercase()
        }
}
