/*
 * Builds the ordered list of entry strategies to try for one connection profile, and remembers per
 * network which strategy last worked or failed. strategies() merges remote-config candidates with
 * connection-pool or built-in ones, removes duplicates, scopes them by region, skips those still
 * in failure cooldown, and puts direct strategies before desync fallbacks. rememberSuccess and
 * rememberFailure write the cached winner and the failure timestamps and counts that the next
 * strategies() call reads. Network keys containing "cellular" are also mirrored under one shared
 * cellular key. apply() passes the chosen strategy's byedpi arguments to LocalDesyncEngine.
 */
package com.allalia.mobile.app

import android.content.Context
import com.allalia.mobile.CamouflageConfig
import com.allalia.mobile.DesyncConfig
import com.allalia.mobile.ImportedConnectionProfile

object MobileStrategyManager {
    private const val PREFS = "allalia_mobile_strategy_cache"
    private const val MOBILE_HOST = "entry-ru-1.relay.example"
    private const val MOBILE_CONNECT_HOST = "203.0.113.51"
    private const val CELLULAR_GLOBAL_NETWORK_KEY = "cellular/global"
    /**
     * Cooldown starts at 30 s and doubles with each consecutive failure, up to the 30-minute cap
     * on the next line.
     */
    private const val FAILURE_BASE_COOLDOWN_MS = 30_000L
    private const val FAILURE_MAX_COOLDOWN_MS = 30L * 60L * 1000L
    /**
     * Argument lists passed unchanged to LocalDesyncEngine; the TUMAN set is always paired with
     * local port 8635 in both pool and built-in strategies.
     */
    private val BYEDPI_TUMAN = listOf("-o1", "-a1", "-r-5+se")
    private val BYEDPI_TORST = listOf("--auto=torst", "--timeout", "3", "--tlsrec", "1+s")
    private val BYEDPI_DISORDER = listOf("--disorder", "1", "--auto=torst", "--timeout", "3", "--tlsrec", "1+s")
    private val BYEDPI_SPLIT = listOf("--split", "1+s", "--auto=torst", "--timeout", "3", "--tlsrec", "1+s")

    /**
     * Returns the strategies in try order. forceFallbacksOnly drops direct strategies.
     * forceFallbacksAfterPlain and restrictedNetworkLikely only change ordering;
     * restrictedNetworkLikely moves h2-split fallbacks to the front.
     */
    fun strategies(
        context: Context,
        base: ImportedConnectionProfile,
        networkKey: String,
        cellular: Boolean,
        forceFallbacksAfterPlain: Boolean,
        forceFallbacksOnly: Boolean,
        restrictedNetworkLikely: Boolean = false,
    ): List<MobileEntryStrategy> {
        // Remote candidates come first so that distinctBy below keeps them over pool or built-in
        // duplicates; a candidate with no args gets them from its desync mode.
        val remote = MobileResilienceProfileResolver.remoteStrategyCandidates(context, base).map { candidate ->
            MobileEntryStrategy(
                id = candidate.id,
                profile = candidate.profile,
                byedpiArgs = candidate.byedpiArgs ?: byedpiArgsFor(candidate.profile),
                source = "remote-config",
                nodeId = candidate.nodeId,
                regionId = candidate.regionId,
                regionName = candidate.regionName,
            )
        }
        val pool = poolStrategies(context, base)
        // Built-in strategies are used only when the connection pool produced nothing.
        val poolOrLegacy = pool.ifEmpty { legacyStrategies(base) }
        // Identity is the endpoint and camouflage key plus the args, or "direct" when there are
        // none. The first occurrence wins, so a remote candidate beats a pool strategy with the
        // same key.
        val unique = (remote + poolOrLegacy).distinctBy { "${strategyKey(it.profile)}|${it.byedpiArgs?.joinToString(" ") ?: "direct"}" }
        val withoutDirect = if (forceFallbacksOnly) unique.filterNot { isDirectStrategy(it) } else unique
        // A stored region choice is honoured only for profiles with a route pool; the AUTO value
        // counts as no choice.
        val selectedRegion = if (base.routePool != null) {
            VpnRegionPreferences.selected(context, base).takeIf { it != VpnRegionPreferences.AUTO }
        } else {
            null
        }
        // Yields null when no remaining strategy carries the requested region, which drops back to
        // automatic ordering instead of returning an empty list.
        val effectiveSelectedRegion = effectiveSelectedRegion(withoutDirect, selectedRegion)
        if (selectedRegion != null && effectiveSelectedRegion == null) {
            MobileDiagnosticLog.warn("mobile_strategy_selected_region_removed region=$selectedRegion falling_back=auto")
        }
        // In automatic mode the pool's default region is moved to the front; with an explicit
        // region the filtered list keeps its order.
        val regionScoped = enforceSelectedRegion(withoutDirect, effectiveSelectedRegion).let { selected ->
            if (effectiveSelectedRegion == null) {
                orderAutomaticRegions(selected, base.routePool?.defaultRegionId)
            } else {
                selected
            }
        }
        if (effectiveSelectedRegion != null && regionScoped.isEmpty()) {
            MobileDiagnosticLog.warn("mobile_strategy_selected_region_unavailable region=$effectiveSelectedRegion discovered=${withoutDirect.size}")
        }
        if (effectiveSelectedRegion == null) {
            val discoveredRegions = regionScoped.mapNotNull { it.regionId }.distinct()
            if (discoveredRegions.size > 1) {
                MobileDiagnosticLog.info("mobile_strategy_auto_regions order=${discoveredRegions.joinToString(",")}")
            }
        }
        // Tries the exact network key first. On cellular it then tries the shared cellular key, so
        // a new cellular network starts with the last cellular winner.
        val dynamicCachedStrategyId = cachedStrategyId(context, base.profileId, networkKey)
            ?: if (cellular) cachedStrategyId(context, base.profileId, CELLULAR_GLOBAL_NETWORK_KEY) else null
        // Drops strategies whose last failure is still inside its backoff window. If that removes
        // every strategy, the full region-scoped list is used so there is still something to try.
        val availableStrategies = regionScoped.filterNot { strategy ->
            shouldApplyFailureCooldown(cellular, strategy) && isFailureCoolingDown(context, base.profileId, networkKey, strategy.id).also { coolingDown ->
                if (coolingDown) {
                    MobileDiagnosticLog.info("mobile_strategy_skip_cooldown network=$networkKey strategy=${strategy.id}")
                }
            }
        }.ifEmpty {
            MobileDiagnosticLog.warn("mobile_strategy_all_in_cooldown network=$networkKey retrying_full_set")
            regionScoped
        }
        val withinRegion = orderWithinRegion(
            eligible = availableStrategies,
            cachedId = dynamicCachedStrategyId,
            forceFallbacksAfterPlain = forceFallbacksAfterPlain,
            forceFallbacksOnly = forceFallbacksOnly,
            restrictedNetworkLikely = restrictedNetworkLikely,
        )
        // These modes keep orderWithinRegion's order and skip quality ranking.
        if (restrictedNetworkLikely || forceFallbacksOnly) return withinRegion
        // Direct strategies are reordered by stored route quality, with the cached one passed as
        // the preferred entry; fallbacks follow in their existing order.
        val directStrategies = withinRegion.filter { isDirectStrategy(it) }
        val ratedDirect = RouteQuality.order(
            directStrategies,
            directStrategies.firstOrNull { it.id == dynamicCachedStrategyId },
        ) { strategy -> RouteQualityStore.read(context, base.profileId, networkKey, strategy.id) }
        return ratedDirect + withinRegion.filterNot { isDirectStrategy(it) }
    }

    /**
     * Splits the eligible strategies into direct and fallback groups and moves the cached id to
     * the front of whichever group holds it. The flags can suppress that promotion or change how
     * the groups are joined.
     */
    internal fun orderWithinRegion(
        eligible: List<MobileEntryStrategy>,
        cachedId: String?,
        forceFallbacksAfterPlain: Boolean,
        forceFallbacksOnly: Boolean,
        restrictedNetworkLikely: Boolean,
    ): List<MobileEntryStrategy> {
        val direct = eligible.filter { isDirectStrategy(it) }
        val fallbacks = eligible.filterNot { isDirectStrategy(it) }
        // Example: direct [a, b, c] with cachedId b gives [b, a, c]; under forceFallbacksOnly, or
        // with no match, the order is unchanged.
        val directOrdered = direct.firstOrNull { it.id == cachedId }
            ?.takeUnless { forceFallbacksOnly }
            ?.let { cached -> listOf(cached) + direct.filterNot { it.id == cached.id } }
            ?: direct
        val splitFallbacks = fallbacks.filter { isHttpSplitStrategy(it) }
        val remainingFallbacks = fallbacks.filterNot { isHttpSplitStrategy(it) }
        // A cached fallback is promoted only when none of the three flags is set, so under those
        // flags the fallback order stays as given.
        val fallbackOrdered = fallbacks.firstOrNull { it.id == cachedId }
            ?.takeUnless { forceFallbacksAfterPlain || forceFallbacksOnly || restrictedNetworkLikely }
            ?.let { cached -> listOf(cached) + fallbacks.filterNot { it.id == cached.id } }
            ?: fallbacks
        // Direct strategies are left out entirely here.
        if (forceFallbacksOnly) return fallbackOrdered
        if (restrictedNetworkLikely) {
            MobileDiagnosticLog.info(
                "mobile_strategy_restricted_order h2=${splitFallbacks.size} direct=${directOrdered.size} other=${remainingFallbacks.size}",
            )
            // h2-split fallbacks go ahead of direct ones, then the other fallbacks, all taken from
            // the unpromoted fallback list.
            return splitFallbacks + directOrdered + remainingFallbacks
        }
        return directOrdered + fallbackOrdered
    }

    /**
     * Strategies without byedpi args pass null through to the engine.
     */
    fun apply(strategy: MobileEntryStrategy) {
        LocalDesyncEngine.configureByeDpiArgs(strategy.byedpiArgs)
    }

    /**
     * Stores the winner as the cached strategy and clears its failure time and count, so its
     * cooldown ends at once.
     */
    fun rememberSuccess(context: Context, profileId: String, networkKey: String, strategyId: String) {
        val editor = prefs(context).edit()
            .putString(cacheKey(profileId, networkKey), strategyId)
            .remove(failureKey(profileId, networkKey, strategyId))
            .remove(failureCountKey(profileId, networkKey, strategyId))
        // Any key containing "cellular" also updates the shared cellular entry that strategies()
        // falls back to.
        if (networkKey.contains("cellular", ignoreCase = true)) {
            editor
                .putString(cacheKey(profileId, CELLULAR_GLOBAL_NETWORK_KEY), strategyId)
                .remove(failureKey(profileId, CELLULAR_GLOBAL_NETWORK_KEY, strategyId))
                .remove(failureCountKey(profileId, CELLULAR_GLOBAL_NETWORK_KEY, strategyId))
        }
        editor.apply()
        MobileDiagnosticLog.info("mobile_strategy_cached network=$networkKey strategy=$strategyId")
    }

    /**
     * Records the failure in RouteQualityStore, bumps the failure count, stamps the current time,
     * and evicts the cached id if it points at this strategy, so the next ordering does not
     * promote it.
     */
    fun rememberFailure(context: Context, profileId: String, networkKey: String, strategyId: String) {
        RouteQualityStore.record(context, profileId, networkKey, strategyId, failed = true)
        val prefs = prefs(context)
        // The count comes from the network-specific entry only. The same value overwrites the
        // shared cellular count. Example: network count 2 becomes 3, and the cellular count is set
        // to 3.
        val failureCount = prefs.getInt(failureCountKey(profileId, networkKey, strategyId), 0) + 1
        val editor = prefs.edit()
            .putLong(failureKey(profileId, networkKey, strategyId), System.currentTimeMillis())
            .putInt(failureCountKey(profileId, networkKey, strategyId), failureCount)
        // The comparison reads stored prefs, not the pending edits in this editor.
        if (cachedStrategyId(context, profileId, networkKey) == strategyId) {
            editor.remove(cacheKey(profileId, networkKey))
        }
        if (networkKey.contains("cellular", ignoreCase = true)) {
            editor
                .putLong(failureKey(profileId, CELLULAR_GLOBAL_NETWORK_KEY, strategyId), System.currentTimeMillis())
                .putInt(failureCountKey(profileId, CELLULAR_GLOBAL_NETWORK_KEY, strategyId), failureCount)
            if (cachedStrategyId(context, profileId, CELLULAR_GLOBAL_NETWORK_KEY) == strategyId) {
                editor.remove(cacheKey(profileId, CELLULAR_GLOBAL_NETWORK_KEY))
            }
        }
        editor.apply()
        MobileDiagnosticLog.warn("mobile_strategy_failure_recorded network=$networkKey strategy=$strategyId count=$failureCount")
    }

    private fun cachedStrategyId(context: Context, profileId: String, networkKey: String): String? =
        prefs(context).getString(cacheKey(profileId, networkKey), null)

    /**
     * Uses the later of the network and cellular failure times and the larger of their counts.
     * Cooldown = 30 000 ms × 2^(count−1), capped at 1 800 000 ms. Example: count 3 gives 120 000
     * ms; count 7 gives 1 920 000 ms, which is capped to 1 800 000.
     */
    private fun isFailureCoolingDown(context: Context, profileId: String, networkKey: String, strategyId: String): Boolean {
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        val networkFailure = prefs.getLong(failureKey(profileId, networkKey, strategyId), 0L)
        val cellularFailure = if (networkKey.contains("cellular", ignoreCase = true)) {
            prefs.getLong(failureKey(profileId, CELLULAR_GLOBAL_NETWORK_KEY, strategyId), 0L)
        } else {
            0L
        }
        val failure = maxOf(networkFailure, cellularFailure)
        val failureCount = maxOf(
            prefs.getInt(failureCountKey(profileId, networkKey, strategyId), 0),
            if (networkKey.contains("cellular", ignoreCase = true)) {
                prefs.getInt(failureCountKey(profileId, CELLULAR_GLOBAL_NETWORK_KEY, strategyId), 0)
            } else {
                0
            },
        ).coerceAtLeast(1)
        // The count is at least 1, so the shift is at least 0; limiting the shift to 10 keeps the
        // product within Long range before the cap.
        val multiplier = 1L shl (failureCount - 1).coerceAtMost(10)
        val cooldownMs = (FAILURE_BASE_COOLDOWN_MS * multiplier).coerceAtMost(FAILURE_MAX_COOLDOWN_MS)
        // A timestamp of 0 means no failure was recorded. A negative elapsed time, after the clock
        // moves back, falls outside the range and does not count as cooling down.
        return failure > 0L && now - failure in 0L until cooldownMs
    }

    /**
     * The network key appears in the key only as its String.hashCode.
     */
    private fun cacheKey(profileId: String, networkKey: String): String =
        "$profileId|${networkKey.hashCode()}"

    /**
     * The strategy id comes before the profile and network part, so each strategy has its own
     * timestamp per network.
     */
    private fun failureKey(profileId: String, networkKey: String, strategyId: String): String =
        "failure|$strategyId|${cacheKey(profileId, networkKey)}"

    private fun failureCountKey(profileId: String, networkKey: String, strategyId: String): String =
        "failure_count|$strategyId|${cacheKey(profileId, networkKey)}"

    /**
     * Opened with the application context, so the given Context is not retained beyond the call.
     */
    private fun prefs(context: Context) =
        SecureProfilePreferences.open(context.applicationContext)

    /**
     * Direct means a plain, tls or ws+tls camouflage with desync off; h2-split and any desync mode
     * are fallbacks.
     */
    fun isDirectStrategy(strategy: MobileEntryStrategy): Boolean =
        strategy.profile.transport.camouflage.let { camouflage ->
            camouflage.mode in setOf("plain", "tls", "ws+tls") && camouflage.desync.mode == "off"
        }

    /**
     * With a selected region, strategies that have no region are dropped along with those from
     * other regions.
     */
    internal fun enforceSelectedRegion(
        strategies: List<MobileEntryStrategy>,
        selectedRegionId: String?,
    ): List<MobileEntryStrategy> {
        if (selectedRegionId == null) return strategies
        return strategies.filter { it.regionId == selectedRegionId }
    }

    /**
     * Returns the request only if at least one strategy matches it; a null request stays null.
     */
    internal fun effectiveSelectedRegion(
        strategies: List<MobileEntryStrategy>,
        requestedRegionId: String?,
    ): String? =
        requestedRegionId.takeIf { requested -> strategies.any { it.regionId == requested } }

    /**
     * Orders the pool's primary region first, then other regioned strategies, then those with no
     * region, keeping the relative order inside each group. Example: regions [B, A, null, A] with
     * primary A give [A, A, B, null].
     */
    internal fun orderAutomaticRegions(
        strategies: List<MobileEntryStrategy>,
        primaryRegionId: String?,
    ): List<MobileEntryStrategy> {
        if (primaryRegionId == null) return strategies
        val primary = strategies.filter { it.regionId == primaryRegionId }
        val secondary = strategies.filter { strategy ->
            strategy.regionId != null && strategy.regionId != primaryRegionId
        }
        val unscoped = strategies.filter { it.regionId == null }
        return primary + secondary + unscoped
    }

    private fun isHttpSplitStrategy(strategy: MobileEntryStrategy): Boolean =
        strategy.profile.transport.camouflage.mode == "h2-split"

    /**
     * Rewrites the profile to reach the entry over WebSocket+TLS on port 443 for both control and
     * data. The camouflage is rebuilt, and only the fields set here are carried over from the
     * base.
     */
    private fun wsTls443(
        base: ImportedConnectionProfile,
        desyncMode: String,
        localPort: Int? = null,
    ): ImportedConnectionProfile {
        // The host name used for SNI and the WebSocket Host header is the base wsHost, then
        // serverName, then the control host mapped back to its public name.
        val currentHost = base.transport.camouflage.wsHost
            ?: base.transport.camouflage.serverName
            ?: base.entry.controlHost.defaultMobileHost()
        val connectHost = base.entry.controlHost.defaultMobileConnectHost()
        val serverName = base.transport.camouflage.serverName ?: currentHost
        val alpn = base.transport.camouflage.alpn.ifEmpty { listOf("http/1.1") }
        val wsHost = base.transport.camouflage.wsHost ?: currentHost
        val wsPath = base.transport.camouflage.wsPath ?: "/allalia"
        return base.copy(
            entry = base.entry.copy(
                controlHost = connectHost,
                controlPort = 443,
                dataHost = connectHost,
                dataPort = 443,
            ),
            transport = base.transport.copy(
                camouflage = CamouflageConfig(
                    mode = "ws+tls",
                    serverName = serverName,
                    alpn = alpn,
                    wsHost = wsHost,
                    wsPath = wsPath,
                    desync = DesyncConfig(desyncMode, null, localPort),
                ),
            ),
        )
    }

    /**
     * Each endpoint of each region yields three strategies: direct, byedpi TUMAN on local port
     * 8635, and byedpi TORST. Ids are the endpoint id plus a suffix, and each carries its region
     * for scoping.
     */
    private fun poolStrategies(context: Context, base: ImportedConnectionProfile): List<MobileEntryStrategy> =
        VpnRegionPreferences.regionsForConnection(context, base).flatMap { region ->
            region.endpoints.flatMap { endpoint ->
                val profile = base.copy(
                    entry = endpoint.entry,
                    exit = endpoint.exit,
                    clientToken = endpoint.clientToken,
                    exitClientToken = endpoint.exitClientToken,
                    relayToken = endpoint.relayToken ?: base.relayToken,
                    healthcheckUrl = endpoint.healthcheckUrl,
                    healthExpectedBodyContains = endpoint.healthExpectedBodyContains,
                    transport = endpoint.transport,
                    entryNativeUdpHost = endpoint.entryNativeUdpHost,
                    entryNativeUdpPort = endpoint.entryNativeUdpPort,
                    entryNativeUdpEnabled = endpoint.nativeUdpEnabled,
                )
                listOf(
                    MobileEntryStrategy(
                        id = "${endpoint.id}-direct",
                        profile = withDesync(profile, "off"),
                        source = "connection-pool",
                        nodeId = endpoint.id,
                        regionId = region.id,
                        regionName = region.name,
                    ),
                    MobileEntryStrategy(
                        id = "${endpoint.id}-byedpi-tuman",
                        profile = withDesync(profile, "byedpi", 8635),
                        byedpiArgs = BYEDPI_TUMAN,
                        source = "connection-pool",
                        nodeId = endpoint.id,
                        regionId = region.id,
                        regionName = region.name,
                    ),
                    MobileEntryStrategy(
                        id = "${endpoint.id}-byedpi-torst",
                        profile = withDesync(profile, "byedpi"),
                        byedpiArgs = BYEDPI_TORST,
                        source = "connection-pool",
                        nodeId = endpoint.id,
                        regionId = region.id,
                        regionName = region.name,
                    ),
                )
            }
        }

    /**
     * Five strategies over the same rewritten 443 profile. The three plain byedpi variants share
     * one profile and differ only in args, which the dedup key in strategies() takes into account.
     */
    private fun legacyStrategies(base: ImportedConnectionProfile): List<MobileEntryStrategy> =
        listOf(
            MobileEntryStrategy(
                id = "ws443-direct-ip",
                profile = wsTls443(base, desyncMode = "off"),
                source = "builtin",
            ),
            MobileEntryStrategy(
                id = "ws443-byedpi-tuman-ip",
                profile = wsTls443(base, desyncMode = "byedpi", localPort = 8635),
                byedpiArgs = BYEDPI_TUMAN,
                source = "builtin",
            ),
            MobileEntryStrategy(
                id = "ws443-byedpi-torst-ip",
                profile = wsTls443(base, desyncMode = "byedpi"),
                byedpiArgs = BYEDPI_TORST,
                source = "builtin",
            ),
            MobileEntryStrategy(
                id = "ws443-byedpi-disorder-ip",
                profile = wsTls443(base, desyncMode = "byedpi"),
                byedpiArgs = BYEDPI_DISORDER,
                source = "builtin",
            ),
            MobileEntryStrategy(
                id = "ws443-byedpi-split-ip",
                profile = wsTls443(base, desyncMode = "byedpi"),
                byedpiArgs = BYEDPI_SPLIT,
                source = "builtin",
            ),
        )

    /**
     * Replaces only the desync settings; the rest of the camouflage is copied unchanged.
     */
    private fun withDesync(
        profile: ImportedConnectionProfile,
        mode: String,
        localPort: Int? = null,
    ): ImportedConnectionProfile =
        profile.copy(
            transport = profile.transport.copy(
                camouflage = profile.transport.camouflage.copy(
                    desync = DesyncConfig(mode, null, localPort),
                ),
            ),
        )

    /**
     * "auto" desync is treated like "byedpi" and gets the TORST args; other modes run without
     * byedpi.
     */
    private fun byedpiArgsFor(profile: ImportedConnectionProfile): List<String>? =
        when (profile.transport.camouflage.desync.mode) {
            "byedpi", "auto" -> BYEDPI_TORST
            else -> null
        }

    /**
     * Maps the connect address back to the public host name; other hosts pass through unchanged.
     */
    private fun String.defaultMobileHost(): String =
        if (this == MOBILE_CONNECT_HOST) MOBILE_HOST else this

    /**
     * Both the public name and the connect address map to the connect address, so the entry always
     * dials the same target.
     */
    private fun String.defaultMobileConnectHost(): String =
        if (this == MOBILE_HOST || this == MOBILE_CONNECT_HOST) MOBILE_CONNECT_HOST else this

    /**
     * Missing fields join as "null", so profiles that lack the same fields still compare equal;
     * byedpi args are not part of this key and are appended in strategies().
     */
    private fun strategyKey(profile: ImportedConnectionProfile): String =
        listOf(
            profile.entry.controlHost,
            profile.entry.controlPort,
            profile.entry.dataHost,
            profile.entry.dataPort,
            profile.transport.camouflage.mode,
            profile.transport.camouflage.serverName,
            profile.transport.camouflage.wsHost,
            profile.transport.camouflage.wsPath,
            profile.transport.camouflage.httpSplit?.publicHost,
            profile.transport.camouflage.httpSplit?.publicPort,
            profile.transport.camouflage.httpSplit?.basePath,
            profile.transport.camouflage.desync.mode,
        ).joinToString("|")

    /**
     * Returns true for every input, so the cooldown filter in strategies() applies to every
     * strategy on every network.
     */
    internal fun shouldApplyFailureCooldown(cellular: Boolean, strategy: MobileEntryStrategy): Boolean {
        return true
    }
}
