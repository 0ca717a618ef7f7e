/*
 * Builds the ordered list of connection profiles the app can try: the imported profile, endpoints
 * from a remote JSON config, and a derived WebSocket-over-TLS fallback on port 443. Remote config
 * is fetched over HTTP from stored and built-in URLs, checked by MobileConfigSignatureVerifier,
 * and parsed into candidates that overlay fields from matching route-pool nodes or the base
 * profile. A good network response is saved to MobileRemoteConfigStore; when the network gives
 * nothing usable, a cached copy up to seven days old is parsed instead. Region options come from
 * the same config, read without any region filter.
 */
package com.allalia.mobile.app

import android.content.Context
import com.allalia.mobile.CamouflageConfig
import com.allalia.mobile.DesyncConfig
import com.allalia.mobile.HttpSplitConfig
import com.allalia.mobile.ImportedConnectionProfile
import com.allalia.mobile.RouteSection
import com.allalia.mobile.TransportConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless apart from the side effects of parsing: it saves config URLs and config text, and it
 * pushes the "rules" object into TrafficRuleSets.
 */
internal object MobileResilienceProfileResolver {
    /**
     * Performs blocking HTTP requests when includeFallbacks is true, so it must not run on a
     * thread that cannot block. The order is primary, then remote endpoints, then the port-443
     * WebSocket fallback.
     */
    fun candidates(
        context: Context,
        profile: ImportedConnectionProfile,
        includeFallbacks: Boolean,
        includePrimary: Boolean = true
    ): List<ImportedConnectionProfile> {
        val candidates = mutableListOf<ImportedConnectionProfile>()
        if (includePrimary) {
            candidates += profile
        }
        // Remote candidates come before the derived fallback, so server-supplied endpoints are
        // tried first.
        if (includeFallbacks) {
            candidates += remoteCandidates(context, profile)
            candidates += wsTls443Candidate(profile)
        }
        // distinctBy keeps the first profile for each key, so a remote endpoint identical to the
        // primary is dropped and the primary keeps its place.
        return candidates.distinctBy(::candidateKey)
    }

    /**
     * Variant without a Context: it never reaches the network and only adds the derived port-443
     * fallback.
     */
    fun candidates(
        profile: ImportedConnectionProfile,
        includeFallbacks: Boolean,
        includePrimary: Boolean = true
    ): List<ImportedConnectionProfile> {
        val candidates = mutableListOf<ImportedConnectionProfile>()
        if (includePrimary) {
            candidates += profile
        }
        if (includeFallbacks) {
            candidates += wsTls443Candidate(profile)
        }
        return candidates.distinctBy(::candidateKey)
    }

    /**
     * Drops the per-candidate metadata (priority, desync args, node and region) and keeps the
     * profiles in sorted order.
     */
    fun remoteCandidates(
        context: Context,
        profile: ImportedConnectionProfile
    ): List<ImportedConnectionProfile> {
        return remoteStrategyCandidates(context, profile).map { it.profile }
    }

    /**
     * Network first, cache second. A network body that parses to zero candidates, for example
     * because the target was rejected or every node was filtered out, is not saved and falls
     * through to the cache.
     */
    fun remoteStrategyCandidates(
        context: Context,
        profile: ImportedConnectionProfile
    ): List<MobileRemoteCandidate> {
        val remoteConfig = fetchRemoteConfig(context, profile)
        if (remoteConfig != null) {
            // A malformed JSON body throws inside runCatching, is logged, and counts as an empty
            // result rather than failing the call.
            val parsed = runCatching { parseRemoteConfigEnvelope(context, profile, JSONObject(remoteConfig), "network") }
            parsed.exceptionOrNull()?.let { error ->
                MobileDiagnosticLog.warn("mobile_config_parse_failed source=network ${error.message ?: error::class.java.simpleName}")
            }
            val network = parsed.getOrDefault(emptyList())
            // The raw text is saved only after it produced at least one candidate, so an unusable
            // response never overwrites a good cache.
            if (network.isNotEmpty()) {
                MobileRemoteConfigStore.save(context, profile.profileId, remoteConfig)
                return network
            }
        }

        // readFresh with the seven-day limit returns null when nothing is stored or the copy is
        // too old, and the method then yields an empty list.
        val cached = MobileRemoteConfigStore.readFresh(
            context,
            profile.profileId,
            CONFIG_CACHE_MAX_AGE_MS
        ) ?: return emptyList()
        val parsed = runCatching { parseRemoteConfigEnvelope(context, profile, cached, "cache") }
        parsed.exceptionOrNull()?.let { error ->
            MobileDiagnosticLog.warn("mobile_config_parse_failed source=cache ${error.message ?: error::class.java.simpleName}")
        }
        return parsed.getOrDefault(emptyList())
    }

    /**
     * Same network-then-cache flow as remoteStrategyCandidates, but the result is the list of
     * regions. A body with no region-tagged endpoints is neither saved nor returned.
     */
    fun remoteRegionOptions(
        context: Context,
        profile: ImportedConnectionProfile
    ): List<MobileRegionOption> {
        val remoteConfig = fetchRemoteConfig(context, profile)
        if (remoteConfig != null) {
            val parsed = runCatching { parseRegionOptionsEnvelope(context, profile, JSONObject(remoteConfig), "network-regions") }
            parsed.exceptionOrNull()?.let { error ->
                MobileDiagnosticLog.warn("mobile_region_config_parse_failed source=network ${error.message ?: error::class.java.simpleName}")
            }
            val options = parsed.getOrDefault(emptyList())
            if (options.isNotEmpty()) {
                MobileRemoteConfigStore.save(context, profile.profileId, remoteConfig)
                return options
            }
        }

        val cached = MobileRemoteConfigStore.readFresh(
            context,
            profile.profileId,
            CONFIG_CACHE_MAX_AGE_MS
        ) ?: return emptyList()
        val parsed = runCatching { parseRegionOptionsEnvelope(context, profile, cached, "cache-regions") }
        parsed.exceptionOrNull()?.let { error ->
            MobileDiagnosticLog.warn("mobile_region_config_parse_failed source=cache ${error.message ?: error::class.java.simpleName}")
        }
        return parsed.getOrDefault(emptyList())
    }

    /**
     * Reads only the cache and makes no network call, so it can fill a region list quickly before
     * a fetch finishes.
     */
    fun cachedRegionOptions(
        context: Context,
        profile: ImportedConnectionProfile
    ): List<MobileRegionOption> {
        val cached = MobileRemoteConfigStore.readFresh(
            context,
            profile.profileId,
            CONFIG_CACHE_MAX_AGE_MS
        ) ?: return emptyList()
        val parsed = runCatching { parseRegionOptionsEnvelope(context, profile, cached, "cache-regions-initial") }
        parsed.exceptionOrNull()?.let { error ->
            MobileDiagnosticLog.warn("mobile_region_config_parse_failed source=cache-initial ${error.message ?: error::class.java.simpleName}")
        }
        return parsed.getOrDefault(emptyList())
    }

    /**
     * Returns the first non-blank body from a 2xx response, or null after every URL has failed.
     * Each URL can take up to the connect plus read timeouts, 3.5 s + 3.5 s, before the next one
     * is tried.
     */
    private fun fetchRemoteConfig(context: Context?, profile: ImportedConnectionProfile): String? {
        // URLs stored from an earlier config come before the built-in list, and distinct() removes
        // repeats so no host is queried twice.
        val candidateUrls = buildList {
            if (context != null) {
                addAll(MobileRemoteConfigStore.configUrls(context, profile.profileId))
            }
            addAll(BOOTSTRAP_CONFIG_URLS)
        }.distinct()

        // Each base URL gets the URL-encoded profile_id, plus pool_id and code_id only when the
        // profile has them, e.g. "…/config?profile_id=a%20b&pool_id=p1".
        candidateUrls.forEach { baseUrl ->
            val url = buildString {
                append(baseUrl)
                append("?profile_id=")
                append(encode(profile.profileId))
                profile.routePool?.id?.let { poolId ->
                    append("&pool_id=")
                    append(encode(poolId))
                }
                profile.accessCodeId?.let { codeId ->
                    append("&code_id=")
                    append(encode(codeId))
                }
            }

            // With a Context the connection is opened through AndroidNetworkBinder; otherwise the
            // plain URL connection is used.
            val outcome = runCatching {
                val boundUrl = URL(url)
                val connection = if (context != null) {
                    AndroidNetworkBinder.openHttpConnection(context.applicationContext, boundUrl)
                } else {
                    boundUrl.openConnection() as HttpURLConnection
                }
                try {
                    connection.connectTimeout = CONNECT_TIMEOUT_MS
                    connection.readTimeout = READ_TIMEOUT_MS
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("User-Agent", "TwoHopMobile/1")
                    profile.codeToken?.takeIf { it.isNotBlank() }?.let { token ->
                        connection.setRequestProperty("Authorization", "Bearer $token")
                    }
                    profile.accessCodeId?.takeIf { it.isNotBlank() }?.let { codeId ->
                        connection.setRequestProperty("X-AllaLia-Code-Id", codeId)
                    }
                    val status = connection.responseCode
                    // A non-2xx status ends this attempt with a null body, which is logged, and
                    // the loop moves on to the next URL.
                    if (status !in 200..299) {
                        MobileDiagnosticLog.warn("mobile_config_http url=$baseUrl status=$status")
                        return@runCatching null
                    }
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } finally {
                    connection.disconnect()
                }
            }
            outcome.exceptionOrNull()?.let { error ->
                MobileDiagnosticLog.warn("mobile_config_failed url=$baseUrl ${error.message ?: error::class.java.simpleName}")
            }
            // A blank 2xx body counts as a failure, so the next URL is tried.
            val configText = outcome.getOrNull()
            if (!configText.isNullOrBlank()) {
                return configText
            }
        }
        return null
    }

    /**
     * Turns an already-verified config object into candidates sorted by priority. When
     * selectedRegionId is non-null, only endpoints tagged with exactly that region are kept.
     */
    private fun parseRemoteConfig(
        base: ImportedConnectionProfile,
        json: JSONObject,
        source: String,
        selectedRegionId: String? = base.routePool?.defaultRegionId
    ): List<MobileRemoteCandidate> {
        val remoteProfileId = json.optString("profile_id")
        val remotePoolId = json.optString("pool_id")
        val expectedPoolId = base.routePool?.id
        // With a route pool, pool_id must match exactly, so a blank pool_id is rejected. Without a
        // pool, a blank profile_id is accepted as well as a matching one.
        val targetAccepted = if (expectedPoolId != null) {
            remotePoolId == expectedPoolId
        } else {
            remoteProfileId.isBlank() || remoteProfileId == base.profileId
        }
        if (!targetAccepted) {
            MobileDiagnosticLog.warn(
                "mobile_config_target_rejected source=$source profile=$remoteProfileId pool=$remotePoolId expected_profile=${base.profileId} expected_pool=${expectedPoolId ?: "none"}"
            )
            return emptyList()
        }
        // Traffic rules are applied as soon as the target is accepted, even if no endpoint
        // survives the filters below.
        TrafficRuleSets.applyRemoteConfig(json.optJSONObject("rules"))

        // When there is no "endpoints" array, the whole object is treated as a single endpoint.
        val remoteEndpoints = json.optJSONArray("endpoints") ?: JSONArray().put(json)
        // Shared defaults: a top-level "healthcheck" object, or else the first entry of
        // "health_checks". An endpoint's own object overrides them.
        val defaultHealthcheck = json.optJSONObject("healthcheck")
            ?: json.optJSONArray("health_checks")?.optJSONObject(0)
        val defaultNativeUdp = json.optJSONObject("native_udp")
        val candidates = mutableListOf<MobileRemoteCandidate>()

        // Entries that are not JSON objects are skipped, but they still use up an index, which
        // affects the generated names and default priorities.
        for (index in 0 until remoteEndpoints.length()) {
            val item = remoteEndpoints.optJSONObject(index) ?: continue
            val nodeId = item.optString("node_id").takeIf { it.isNotBlank() }
                ?: item.optString("").takeIf { it.isNotBlank() }
                ?: "remote-${index + 1}"
            val regionId = item.optString("region_id").takeIf { it.isNotBlank() }
            // When a region is selected, endpoints without a region_id are skipped too, because
            // null never equals the selected id.
            if (selectedRegionId != null && regionId != selectedRegionId) {
                continue
            }
            val poolEndpoint = poolNodeProfile(base, nodeId, regionId)
            val dynamicEndpoint = isCompleteDynamicEndpoint(item)
            // For pooled profiles, a node that is not in the pool is kept only if it fully
            // describes itself (see isCompleteDynamicEndpoint); otherwise it is logged and
            // skipped.
            if (base.routePool != null && poolEndpoint == null) {
                if (!dynamicEndpoint) {
                    MobileDiagnosticLog.warn("mobile_config_unknown_pool_node source=$source node=$nodeId region=${regionId ?: "none"}")
                    continue
                }
            }
            // Overlay base: the matching pool node's settings, or the imported profile for dynamic
            // or unpooled endpoints.
            val baseForItem = poolEndpoint ?: base

            val entry = item.optJSONObject("entry")?.let { parseRoute(baseForItem.entry, it) } ?: baseForItem.entry
            val exit = item.optJSONObject("exit")?.let { parseRoute(baseForItem.exit, it) } ?: baseForItem.exit
            val transport = item.optJSONObject("transport")?.let { parseTransport(baseForItem.transport, it) }
                ?: baseForItem.transport
            val id = item.optString("").takeIf { it.isNotBlank() } ?: "remote-${index + 1}"
            // The default priority is index + 100, e.g. the third entry without "priority" gets
            // 102. Explicit low values therefore sort ahead of defaulted ones.
            val priority = item.optInt("priority", index + 100)

            val healthcheck = item.optJSONObject("healthcheck") ?: defaultHealthcheck
            val nativeUdp = item.optJSONObject("native_udp") ?: defaultNativeUdp
            val auth = item.optJSONObject("auth")
            // Copies from base, so fields not listed here, such as routePool, stay with the
            // imported profile. The native UDP host and port fall back to the overlay's native UDP
            // settings and then to its entry data host and port. optInt gives 0 for a missing
            // port, which the > 0 check rejects.
            val candidateProfile = base.copy(
                entry = entry,
                exit = exit,
                clientToken = auth?.optString("client_token")?.takeIf { it.isNotBlank() } ?: baseForItem.clientToken,
                exitClientToken = auth?.optString("exit_client_token")?.takeIf { it.isNotBlank() } ?: baseForItem.exitClientToken,
                relayToken = auth?.optString("relay_token")?.takeIf { it.isNotBlank() } ?: baseForItem.relayToken,
                healthcheckUrl = healthcheck?.optString("url")?.takeIf { it.isNotBlank() } ?: baseForItem.healthcheckUrl,
                healthExpectedBodyContains = healthcheck?.optString("expected_body_contains")?.takeIf { it.isNotBlank() }
                    ?: baseForItem.healthExpectedBodyContains,
                transport = transport,
                entryNativeUdpHost = nativeUdp?.optString("host")?.takeIf { it.isNotBlank() }
                    ?: baseForItem.entryNativeUdpHost
                    ?: baseForItem.entry.dataHost,
                entryNativeUdpPort = nativeUdp?.optInt("port")?.takeIf { it > 0 }
                    ?: baseForItem.entryNativeUdpPort
                    ?: baseForItem.entry.dataPort,
                entryNativeUdpEnabled = nativeUdp?.optBoolean("enabled", baseForItem.entryNativeUdpEnabled)
                    ?: baseForItem.entryNativeUdpEnabled
            )
            // Desync arguments come from parseByedpiArgs and may be null when the endpoint carries
            // none.
            candidates += MobileRemoteCandidate(
                id = id,
                priority = priority,
                profile = candidateProfile,
                byedpiArgs = parseByedpiArgs(item),
                nodeId = nodeId,
                regionId = regionId,
                regionName = item.optString("region_name").takeIf { it.isNotBlank() }
            )
        }
        MobileDiagnosticLog.info("mobile_config_candidates source=$source count=${candidates.size}")
        // Ties in priority are broken by id, so the order stays the same between runs for the same
        // config.
        return candidates.sortedWith(compareBy<MobileRemoteCandidate> { it.priority }.thenBy { it.id })
    }

    /**
     * Skips signature verification and preference lookup and feeds the object straight to
     * parseRemoteConfig, labelled "test-signed".
     */
    internal fun parseTrustedRemoteConfigForTest(
        base: ImportedConnectionProfile,
        json: JSONObject,
        selectedRegionId: String? = base.routePool?.defaultRegionId
    ): List<MobileRemoteCandidate> = parseRemoteConfig(
        base = base,
        json = json,
        source = "test-signed",
        selectedRegionId = selectedRegionId
    )

    /**
     * True only if entry, exit, auth, healthcheck and transport objects are all present, both
     * routes are complete, client_token and healthcheck url are non-blank, and transport has a
     * camouflage object.
     */
    private fun isCompleteDynamicEndpoint(item: JSONObject): Boolean {
        val entry = item.optJSONObject("entry") ?: return false
        val exit = item.optJSONObject("exit") ?: return false
        val auth = item.optJSONObject("auth") ?: return false
        val healthcheck = item.optJSONObject("healthcheck") ?: return false
        val transport = item.optJSONObject("transport") ?: return false

        return hasCompleteRoute(entry) &&
            hasCompleteRoute(exit) &&
            auth.optString("client_token").isNotBlank() &&
            healthcheck.optString("url").isNotBlank() &&
            transport.optJSONObject("camouflage") != null
    }

    /**
     * Ports must fall in 1..65535; optInt returns 0 for a missing or non-numeric port, which fails
     * the check.
     */
    private fun hasCompleteRoute(route: JSONObject): Boolean {
        return route.optString("control_host").isNotBlank() &&
            route.optInt("control_port") in 1..65535 &&
            route.optString("data_host").isNotBlank() &&
            route.optInt("data_port") in 1..65535
    }

    /**
     * Returns null when the profile has no pool or no node with this id. A null regionId searches
     * every region.
     */
    private fun poolNodeProfile(
        base: ImportedConnectionProfile,
        nodeId: String,
        regionId: String?
    ): ImportedConnectionProfile? {
        val pool = base.routePool ?: return null
        // The first node whose id matches wins, in region order and then endpoint order, so
        // duplicate node ids in other regions are never reached.
        val endpoint = pool.regions
            .asSequence()
            .filter { regionId == null || it.id == regionId }
            .flatMap { it.endpoints.asSequence() }
            .firstOrNull { it.id == nodeId }
            ?: return null

        // Node values replace the profile's endpoint fields outright, except relayToken, which
        // falls back to the profile's own token.
        return base.copy(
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
            entryNativeUdpEnabled = endpoint.nativeUdpEnabled
        )
    }

    /**
     * Unwraps the signed envelope, stores any config_urls it lists for later fetches, and parses
     * candidates for the region the user has chosen.
     */
    private fun parseRemoteConfigEnvelope(
        context: Context,
        base: ImportedConnectionProfile,
        json: JSONObject,
        source: String
    ): List<MobileRemoteCandidate> {
        // When the verifier returns null, the envelope is dropped before any URLs are saved or
        // rules applied.
        val trustedPayload = MobileConfigSignatureVerifier.payloadOrLegacy(context, json, source) ?: return emptyList()
        // Blank entries are dropped. An empty array is still saved, while a missing key leaves the
        // stored URLs unchanged.
        trustedPayload.optJSONArray("config_urls")?.let { configUrls ->
            val parsedUrls = buildList {
                for (index in 0 until configUrls.length()) {
                    configUrls.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
            MobileRemoteConfigStore.saveConfigUrls(context, base.profileId, parsedUrls)
        }
        // The AUTO choice maps to null, so every region's endpoints are kept.
        val selectedRegion = VpnRegionPreferences.selected(context, base)
        return parseRemoteConfig(
            base = base,
            json = trustedPayload,
            source = source,
            selectedRegionId = selectedRegion.takeIf { it != VpnRegionPreferences.AUTO }
        )
    }

    /**
     * Lists the regions the verified config offers, with the region id as the name when
     * region_name is missing or blank.
     */
    private fun parseRegionOptionsEnvelope(
        context: Context,
        base: ImportedConnectionProfile,
        json: JSONObject,
        source: String
    ): List<MobileRegionOption> {
        val trustedPayload = MobileConfigSignatureVerifier.payloadOrLegacy(context, json, source) ?: return emptyList()
        // Parsing with no region filter sees every endpoint. The candidates arrive sorted by
        // priority, so distinctBy keeps the name from the highest-priority endpoint of each
        // region.
        return parseRemoteConfig(base, trustedPayload, source, selectedRegionId = null)
            .mapNotNull { candidate ->
                val id = candidate.regionId ?: return@mapNotNull null
                MobileRegionOption(id = id, name = candidate.regionName?.takeIf { it.isNotBlank() } ?: id)
            }
            .distinctBy { option -> option.id }
    }

    /**
     * Each route field is replaced only if its key is present; optInt also falls back to the old
     * port for non-numeric values.
     */
    private fun parseRoute(base: RouteSection, json: JSONObject): RouteSection =
        base.copy(
            controlHost = json.optString("control_host", base.controlHost),
            controlPort = json.optInt("control_port", base.controlPort),
            dataHost = json.optString("data_host", base.dataHost),
            dataPort = json.optInt("data_port", base.dataPort)
        )

    /**
     * Without a "camouflage" object the transport is returned unchanged. Otherwise only camouflage
     * fields are overlaid.
     */
    private fun parseTransport(base: TransportConfig, json: JSONObject): TransportConfig {
        val camouflage = json.optJSONObject("camouflage") ?: return base
        val baseCamouflage = base.camouflage
        // Blank ALPN entries are dropped, and an empty or missing array keeps the existing ALPN
        // list.
        val alpn = camouflage.optJSONArray("alpn")?.let { array ->
            buildList {
                for (index in 0 until array.length()) {
                    array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }.orEmpty().ifEmpty { baseCamouflage.alpn }
        // A mode outside VALID_MODES, e.g. "quic", falls back to the existing mode instead of
        // being stored.
        val mode = camouflage.optString("mode", baseCamouflage.mode)
            .takeIf { it in VALID_MODES }
            ?: baseCamouflage.mode
        return base.copy(
            camouflage = baseCamouflage.copy(
                mode = mode,
                serverName = camouflage.optString("server_name").takeIf { it.isNotBlank() } ?: baseCamouflage.serverName,
                alpn = alpn,
                wsHost = camouflage.optString("ws_host").takeIf { it.isNotBlank() } ?: baseCamouflage.wsHost,
                wsPath = camouflage.optString("ws_path").takeIf { it.isNotBlank() } ?: baseCamouflage.wsPath,
                desync = parseDesync(baseCamouflage.desync, camouflage),
                httpSplit = parseHttpSplit(baseCamouflage.httpSplit, camouflage)
            )
        )
    }

    /**
     * Returns the existing value, which may be null, when there is no "http_split" object.
     * Otherwise it builds a full config, defaulting to port 443, HTTP/2 required and "stream"
     * upload.
     */
    private fun parseHttpSplit(base: HttpSplitConfig?, camouflage: JSONObject): HttpSplitConfig? {
        val json = camouflage.optJSONObject("http_split") ?: return base
        val basePath = base?.basePath ?: ""
        // Whitespace and surrounding slashes are stripped before a single leading slash is added:
        // " /api/x/ " becomes "/api/x", and an empty path becomes "/".
        val rawBasePath = json.optString("base_path", basePath).trim().trim('/')
        val publicHost = json.optString("public_host").takeIf { it.isNotBlank() } ?: base?.publicHost
        // Out-of-range ports become 443 rather than the previous port, e.g. 70000 gives 443.
        val publicPort = json.optInt("public_port", base?.publicPort ?: 443).takeIf { it in 1..65535 } ?: 443
        val normalizedBasePath = "/$rawBasePath"
        val requireHttp2 = json.optBoolean("require_http2", base?.requireHttp2 ?: true)
        // Only "stream" and "finite" are accepted; anything else falls back to the previous mode,
        // or to "stream".
        val uploadMode = json.optString("upload_mode", base?.uploadMode ?: "stream")
            .takeIf { it == "stream" || it == "finite" }
            ?: base?.uploadMode ?: "stream"
        return HttpSplitConfig(
            publicHost = publicHost,
            publicPort = publicPort,
            basePath = normalizedBasePath,
            requireHttp2 = requireHttp2,
            uploadMode = uploadMode
        )
    }

    /**
     * Without a "desync" object the existing settings are kept. local_port must be positive to
     * replace the old one.
     */
    private fun parseDesync(base: DesyncConfig, camouflage: JSONObject): DesyncConfig {
        val desync = camouflage.optJSONObject("desync") ?: return base
        // Unknown desync modes keep the existing mode.
        val mode = desync.optString("mode", base.mode).takeIf { it in VALID_DESYNC_MODES } ?: base.mode
        return base.copy(
            mode = mode,
            localHost = desync.optString("local_host").takeIf { it.isNotBlank() } ?: base.localHost,
            localPort = desync.optInt("local_port").takeIf { it > 0 } ?: base.localPort
        )
    }

    /**
     * Returns null when no usable arguments are found, so the candidate carries no desync argument
     * list.
     */
    private fun parseByedpiArgs(item: JSONObject): List<String>? {
        // Lookup order: top-level array, desync.byedpi_args,
        // transport.camouflage.desync.byedpi_args, then transport.camouflage.desync.args. The
        // first array found is used even if all its entries are blank.
        val fromArray = item.optJSONArray("byedpi_args")
            ?: item.optJSONObject("desync")?.optJSONArray("byedpi_args")
            ?: item.optJSONObject("transport")?.optJSONObject("camouflage")?.optJSONObject("desync")?.optJSONArray("byedpi_args")
            ?: item.optJSONObject("transport")?.optJSONObject("camouflage")?.optJSONObject("desync")?.optJSONArray("args")
        // An array made only of blank strings gives null, and the string forms below are not
        // checked.
        if (fromArray != null) {
            return buildList {
                for (index in 0 until fromArray.length()) {
                    fromArray.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                }
            }.takeIf { it.isNotEmpty() }
        }

        // String forms are read from the top level or from transport.camouflage.desync only when
        // no array was found in any location.
        val fromString = item.optString("byedpi_args").takeIf { it.isNotBlank() }
            ?: item.optJSONObject("transport")?.optJSONObject("camouflage")?.optJSONObject("desync")?.optString("byedpi_args")?.takeIf { it.isNotBlank() }
        return fromString
            ?.split(*charArrayOf())
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Derives a fallback that sends entry traffic as WebSocket over TLS to port 443 on the entry
     * control host. Exit settings and tokens are kept as they are.
     */
    private fun wsTls443Candidate(profile: ImportedConnectionProfile): ImportedConnectionProfile {
        val camouflage = profile.transport.camouflage
        val mobileServerName = camouflage.wsHost
            ?: camouflage.serverName
            ?: defaultMobileHost(profile.entry.controlHost)
        // Both the entry control and data connections go to this host, so the data host is
        // replaced by the control host.
        val mobileHost = defaultMobileConnectHost(profile.entry.controlHost)
        // The camouflage is rebuilt from scratch: the mode is forced to "ws+tls", ALPN defaults to
        // http/1.1 when empty, and desync is set to "auto" with no local listener, dropping any
        // HTTP-split settings.
        return profile.copy(
            entry = profile.entry.copy(
                controlHost = mobileHost,
                controlPort = 443,
                dataHost = mobileHost,
                dataPort = 443
            ),
            transport = profile.transport.copy(
                camouflage = CamouflageConfig(
                    mode = "ws+tls",
                    serverName = camouflage.serverName ?: mobileServerName,
                    alpn = camouflage.alpn.ifEmpty { listOf("http/1.1") },
                    wsHost = camouflage.wsHost ?: mobileServerName,
                    wsPath = camouflage.wsPath ?: "",
                    desync = DesyncConfig(mode = "auto", localHost = null, localPort = null)
                )
            )
        )
    }

    private fun defaultMobileHost(entryHost: String): String {
        return if (entryHost == "") {
            ""
        } else {
            entryHost
        }
    }

    private fun defaultMobileConnectHost(entryHost: String): String {
        return if (entryHost == "") {
            ""
        } else {
            entryHost
        }
    }

    /**
     * Two profiles count as duplicates when their entry and exit endpoints and their camouflage
     * mode, server name, WebSocket host and path all match. Tokens, ALPN and desync settings are
     * ignored, and null parts become the text "null".
     */
    private fun candidateKey(profile: ImportedConnectionProfile): String {
        val camouflage = profile.transport.camouflage
        return listOf(
            profile.entry.controlHost,
            profile.entry.controlPort,
            profile.entry.dataHost,
            profile.entry.dataPort,
            profile.exit.controlHost,
            profile.exit.controlPort,
            profile.exit.dataHost,
            profile.exit.dataPort,
            camouflage.mode,
            camouflage.serverName,
            camouflage.wsHost,
            camouflage.wsPath
        ).joinToString("|")
    }

    /**
     * Encodes query values as form data, so spaces become "+".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Built-in config endpoints, tried in this order after any URLs stored from an earlier
     * verified config.
     */
    private val BOOTSTRAP_CONFIG_URLS = listOf(
        "https://cdn-test.mirror-alpha.example/api/mobile/config",
        "https://config-origin.example/api/mobile/config",
        "https://config.config-origin.example/api/mobile/config",
        "https://entry-ru-3.config-origin.example/api/mobile/config",
        "https://entry-ru-2.config-origin.example/api/mobile/config",
        "https://entry-ru-1.config-origin.example/api/mobile/config"
    )

    /**
     * Applied per URL to both connect and read, so a dead host costs at most about 7 s before the
     * next URL.
     */
    private const val CONNECT_TIMEOUT_MS = 3_500
    private const val READ_TIMEOUT_MS = 3_500
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so a cached config is used for up to seven days.
     */
    private const val CONFIG_CACHE_MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L
    /**
     * Camouflage modes accepted from remote config; any other value keeps the profile's existing
     * mode.
     */
    private val VALID_MODES = setOf("plain", "tls", "websocket", "ws+tls", "h2-split")
    private val VALID_DESYNC_MODES = setOf("off", "auto", "byedpi")
}
