/*
 * Turns a connection code string into an ImportedConnectionProfile. decodePayload strips the plain
 * or gzip scheme prefix and URL-safe Base64-decodes the rest; for the gzip scheme it also inflates
 * the bytes under size caps. parseAndroidProfile then checks the JSON kind, version and Android
 * target before reading the required sections. Small helpers build the route, transport, desync
 * and HTTP-split parts, falling back to defaults for unknown or blank values. The optional route
 * pool reuses the top-level auth, healthcheck and transport objects for endpoints that omit their
 * own, and drops malformed regions or endpoints instead of failing the whole import.
 */
package com.allalia.mobile

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPInputStream
import org.json.JSONObject

object ConnectionCodeParser {
    private const val SCHEME = "allalia://"
    private const val COMPRESSED_SCHEME = "allalia+gzip://"

    /**
     * Only the trimmed prefix is checked, and the payload is neither decoded nor validated; a null
     * value becomes an empty string and returns false.
     */
    fun isConnectionCode(value: String?): Boolean {
        val text = value?.trim().orEmpty()
        return text.startsWith(SCHEME) || text.startsWith(COMPRESSED_SCHEME)
    }
    private const val KIND = "allalia-connection"
    private const val VERSION = 1
    /**
     * Both caps apply only to the gzip scheme: 64 KiB of Base64-decoded input and 256 KiB of
     * inflated output.
     */
    private const val MAX_COMPRESSED_BYTES = 64 * 1024
    private const val MAX_DECOMPRESSED_BYTES = 256 * 1024
    /**
     * Unknown desync or camouflage modes are replaced with "off" or "plain" by the helpers below
     * rather than rejected.
     */
    private val VALID_DESYNC_MODES = setOf("off", "auto", "byedpi")
    private val VALID_MODES = setOf("plain", "tls", "websocket", "ws+tls", "h2-split")

    /**
     * Throws IllegalArgumentException from require, or JSONException from the get calls, when the
     * kind, version, platform or any required field is wrong or missing. A code with no client
     * section counts as desktop and is therefore rejected.
     */
    fun parseAndroidProfile(code: String): ImportedConnectionProfile {
        val payload = JSONObject(decodePayload(code))
        require(payload.getString("kind") == KIND) { "Unsupported connection code kind." }
        require(payload.getInt("version") == VERSION) { "Unsupported connection code version." }
        val client = payload.optJSONObject("client")
        val targetPlatform = client?.optString("target_platform", "desktop") ?: "desktop"
        require(targetPlatform == "android") {
            "This code targets $targetPlatform. Import an Android-targeted code."
        }

        val profile = payload.getJSONObject("profile")
        val entry = payload.getJSONObject("entry")
        val exit = payload.getJSONObject("exit")
        val auth = payload.getJSONObject("auth")
        val healthcheck = payload.getJSONObject("healthcheck")
        val transport = payload.optJSONObject("transport")
        val access = client?.optJSONObject("access")
        // With no access section the TTL is 0. A TTL of exactly 1 marks the code as a trial unless
        // access sets is_trial explicitly.
        val ttlDays = access?.optInt("ttl_days", 0) ?: 0
        // The entry route is parsed once here because its data host and port are also the defaults
        // for native UDP: a blank native_udp_host or a native_udp_port of 0 or less (optInt gives
        // 0 when absent) falls back to them.
        val entryRoute = parseRoute(entry)

        return ImportedConnectionProfile(
            profileId = profile.getString("id"),
            profileName = profile.getString("name"),
            entry = entryRoute,
            exit = parseRoute(exit),
            clientToken = auth.getString("client_token"),
            codeToken = auth.optString("code_token").takeIf { it.isNotBlank() },
            exitClientToken = auth.optString("exit_client_token").takeIf { it.isNotBlank() },
            relayToken = auth.optString("relay_token").takeIf { it.isNotBlank() },
            healthcheckUrl = healthcheck.getString("url"),
            healthExpectedBodyContains = healthcheck.optString("expected_body_contains", ""),
            transport = parseTransport(transport),
            accessCodeId = access?.optString("code_id")?.takeIf { it.isNotBlank() },
            accessTtlDays = ttlDays,
            accessValidUntil = access?.optString("valid_until")?.takeIf { it.isNotBlank() },
            accessIsTrial = access?.optBoolean("is_trial", ttlDays == 1) ?: (ttlDays == 1),
            entryNativeUdpHost = entry.optString("native_udp_host").takeIf { it.isNotBlank() } ?: entryRoute.dataHost,
            entryNativeUdpPort = entry.optInt("native_udp_port").takeIf { it > 0 } ?: entryRoute.dataPort,
            entryNativeUdpEnabled = entry.optBoolean("native_udp_enabled", true)
            ,
            routePool = parseRoutePool(payload.optJSONObject("route_pool"), auth, healthcheck, transport)
        )
    }

    /**
     * Whitespace anywhere after the prefix is removed before decoding, so codes wrapped across
     * lines still parse. Invalid Base64 makes the decoder throw IllegalArgumentException.
     */
    private fun decodePayload(code: String): String {
        val trimmed = code.trim()
        val (prefix, compressed) = when {
            trimmed.startsWith(COMPRESSED_SCHEME) -> COMPRESSED_SCHEME to true
            trimmed.startsWith(SCHEME) -> SCHEME to false
            else -> throw IllegalArgumentException("Unsupported connection code scheme.")
        }
        val encoded = trimmed
            .removePrefix(prefix)
            .filterNot { it.isWhitespace() }
        val bytes = Base64.getUrlDecoder().decode(encoded)
        // Plain codes skip both size limits.
        if (!compressed) return bytes.toString(Charsets.UTF_8)
        // The compressed limit is checked on the decoded bytes before any inflation starts.
        require(bytes.size <= MAX_COMPRESSED_BYTES) { "Compressed connection code is too large." }
        val output = ByteArrayOutputStream()
        GZIPInputStream(ByteArrayInputStream(bytes)).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // This is checked before each write, so the output never exceeds 256 KiB; for
                // example, with 250 KiB already written, an 8 KiB read fails even if it is the
                // final chunk.
                require(output.size() + read <= MAX_DECOMPRESSED_BYTES) {
                    "Decompressed connection code is too large."
                }
                output.write(buffer, 0, read)
            }
        }
        return output.toString(Charsets.UTF_8.name())
    }

    /**
     * Returns null, meaning no pool, when the section, its id or its regions array is missing, or
     * when no region survives parsing. Regions without an id or an endpoints array are skipped,
     * but a region whose endpoints all fail is kept with an empty list.
     */
    private fun parseRoutePool(section: JSONObject?, baseAuth: JSONObject, baseHealthcheck: JSONObject, baseTransport: JSONObject?): RoutePoolConfig? {
        if (section == null) return null
        val id = section.optString("id").takeIf { it.isNotBlank() } ?: return null
        val regionsJson = section.optJSONArray("regions") ?: return null
        val regions = buildList {
            for (regionIndex in 0 until regionsJson.length()) {
                val regionObject = regionsJson.optJSONObject(regionIndex) ?: continue
                val regionId = regionObject.optString("id").takeIf { it.isNotBlank() } ?: continue
                val endpointsJson = regionObject.optJSONArray("endpoints") ?: continue
                val endpoints = buildList {
                    for (endpointIndex in 0 until endpointsJson.length()) {
                        val endpoint = endpointsJson.optJSONObject(endpointIndex) ?: continue
                        val entryJson = endpoint.optJSONObject("entry") ?: continue
                        val exitJson = endpoint.optJSONObject("exit") ?: continue
                        // A per-endpoint auth or transport object replaces the top-level one
                        // whole. For the healthcheck, url and expected_body_contains still fall
                        // back field by field to the top-level values.
                        val auth = endpoint.optJSONObject("auth") ?: baseAuth
                        val healthcheck = endpoint.optJSONObject("healthcheck") ?: baseHealthcheck
                        val transport = endpoint.optJSONObject("transport") ?: baseTransport
                        // An entry or exit missing a host or port drops only this endpoint.
                        val parsedEntry = runCatching { parseRoute(entryJson) }.getOrNull() ?: continue
                        val parsedExit = runCatching { parseRoute(exitJson) }.getOrNull() ?: continue
                        // An endpoint whose effective auth has a blank or missing client_token is
                        // dropped.
                        val clientToken = auth.optString("client_token").takeIf { it.isNotBlank() } ?: continue
                        // A missing id becomes the region id plus the 1-based index, for example
                        // "eu-2" for the second endpoint of region "eu". A missing priority
                        // defaults to 100 plus the index, so unranked endpoints keep their array
                        // order after the sort by priority, then id.
                        add(RoutePoolEndpoint(
                            id = endpoint.optString("id").takeIf { it.isNotBlank() } ?: "$regionId-${endpointIndex + 1}",
                            priority = endpoint.optInt("priority", 100 + endpointIndex),
                            entry = parsedEntry,
                            exit = parsedExit,
                            clientToken = clientToken,
                            exitClientToken = auth.optString("exit_client_token").takeIf { it.isNotBlank() },
                            relayToken = auth.optString("relay_token").takeIf { it.isNotBlank() },
                            healthcheckUrl = healthcheck.optString("url", baseHealthcheck.optString("url")),
                            healthExpectedBodyContains = healthcheck.optString("expected_body_contains", baseHealthcheck.optString("expected_body_contains", "")),
                            transport = parseTransport(transport),
                            entryNativeUdpHost = entryJson.optString("native_udp_host").takeIf { it.isNotBlank() } ?: parsedEntry.dataHost,
                            entryNativeUdpPort = entryJson.optInt("native_udp_port").takeIf { it > 0 } ?: parsedEntry.dataPort,
                            nativeUdpEnabled = entryJson.optBoolean("native_udp_enabled", true)
                        ))
                    }
                }.sortedWith(compareBy<RoutePoolEndpoint> { it.priority }.thenBy { it.id })
                // The region name falls back to its id when blank.
                add(RoutePoolRegion(regionId, regionObject.optString("name").takeIf { it.isNotBlank() } ?: regionId, endpoints))
            }
        }
        if (regions.isEmpty()) return null
        // default_region is used only if it names a parsed region; otherwise the first surviving
        // region in array order becomes the default.
        val requested = section.optString("default_region").takeIf { candidate -> regions.any { it.id == candidate } }
        return RoutePoolConfig(id, requested ?: regions.first().id, regions)
    }

    /**
     * A missing or non-numeric host or port throws JSONException. The main entry and exit let it
     * propagate, while the route pool catches it and skips the endpoint.
     */
    private fun parseRoute(section: JSONObject): RouteSection {
        return RouteSection(
            controlHost = section.getString("control_host"),
            controlPort = section.getInt("control_port"),
            dataHost = section.getString("data_host"),
            dataPort = section.getInt("data_port")
        )
    }

    /**
     * A null section yields plain mode with no server name, ALPN, WebSocket settings or HTTP
     * split, and desync set to off.
     */
    private fun parseTransport(section: JSONObject?): TransportConfig {
        val camouflage = section?.optJSONObject("camouflage")
        val mode = camouflage?.optString("mode", "plain") ?: "plain"
        val alpn = buildList {
            val array = camouflage?.optJSONArray("alpn")
            if (array != null) {
                for (index in 0 until array.length()) {
                    // Blank ALPN entries are dropped, so the list may be shorter than the JSON
                    // array.
                    array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }
        return TransportConfig(
            camouflage = CamouflageConfig(
                mode = if (mode in VALID_MODES) mode else "plain",
                serverName = camouflage?.optString("server_name")?.takeIf { it.isNotBlank() },
                alpn = alpn,
                wsHost = camouflage?.optString("ws_host")?.takeIf { it.isNotBlank() },
                wsPath = camouflage?.optString("ws_path")?.takeIf { it.isNotBlank() },
                desync = parseDesync(camouflage),
                httpSplit = parseHttpSplit(camouflage)
            )
        )
    }

    /**
     * Returns null when the camouflage has no http_split object.
     */
    private fun parseHttpSplit(camouflage: JSONObject?): HttpSplitConfig? {
        val section = camouflage?.optJSONObject("http_split") ?: return null
        // Normalized to a single leading slash; a blank path falls back to the default prefix.
        val rawPath = section.optString("base_path", "/allalia/split/v1").trim().trim('/')
        // For example, " /x/y/ " becomes "/x/y". A public port outside 1..65535 reverts to 443,
        // and an upload mode other than stream or finite reverts to "stream".
        return HttpSplitConfig(
            publicHost = section.optString("public_host").takeIf { it.isNotBlank() },
            publicPort = section.optInt("public_port", 443).takeIf { it in 1..65535 } ?: 443,
            basePath = "/" + rawPath.ifBlank { "allalia/split/v1" },
            requireHttp2 = section.optBoolean("require_http2", true),
            uploadMode = section.optString("upload_mode", "stream")
                .takeIf { it == "stream" || it == "finite" }
                ?: "stream"
        )
    }

    /**
     * A local port of 0 or less, including an absent one, becomes null, as does a blank local
     * host.
     */
    private fun parseDesync(camouflage: JSONObject?): DesyncConfig {
        val section = camouflage?.optJSONObject("desync")
        val mode = section?.optString("mode", "off") ?: "off"
        return DesyncConfig(
            mode = if (mode in VALID_DESYNC_MODES) mode else "off",
            localHost = section?.optString("local_host")?.takeIf { it.isNotBlank() },
            localPort = section?.optInt("local_port")?.takeIf { it > 0 }
        )
    }
}
