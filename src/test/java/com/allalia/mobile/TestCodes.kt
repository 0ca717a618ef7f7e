/*
 * Builds connection-code JSON objects and encodes them as strings for the tests. route makes one
 * endpoint object, payload assembles a full Android code around defaults, and routePool adds a
 * pool of regions that a caller attaches itself. encode turns the finished JSONObject into the
 * scheme-prefixed string. valid_until is fixed when payload runs, at now plus validDays, so a code
 * built earlier carries an earlier expiry.
 */
package com.allalia.mobile

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Builds connection codes in the format ConnectionCodeParser reads, for the tests. */
object TestCodes {
    /**
     * One host fills both control_host and data_host, so the two sides of a route differ only by
     * port.
     */
    fun route(host: String, controlPort: Int, dataPort: Int): JSONObject = JSONObject()
        .put("control_host", host).put("control_port", controlPort)
        .put("data_host", host).put("data_port", dataPort)

    /** An Android code valid for [validDays] days; mutate the returned payload before [encode]. */
    fun payload(
        profileId: String = "p-test",
        entry: JSONObject = route("127.0.0.1", 7001, 7002),
        exit: JSONObject = route("127.0.0.1", 7101, 7102),
        clientToken: String = "entry-token",
        exitClientToken: String? = null,
        healthcheckUrl: String = "http://127.0.0.1:9/health",
        validDays: Long = 30,
        trial: Boolean = false,
        codeId: String = "code-$profileId",
    ): JSONObject = JSONObject()
        .put("kind", "allalia-connection")
        .put("version", 1)
        .put("client", JSONObject().put("target_platform", "android").put("access", JSONObject()
            .put("code_id", codeId)
            .put("ttl_days", validDays)
            .put("is_trial", trial)
            .put("valid_until", Instant.now().plus(validDays, ChronoUnit.DAYS).toString())))
        .put("profile", JSONObject().put("id", profileId).put("name", "ru via de"))
        .put("entry", entry)
        .put("exit", exit)
        .put("auth", JSONObject().put("client_token", clientToken).apply {
            // The exit_client_token key is left out entirely when no exit token is given; it is
            // not written as null.
            if (exitClientToken != null) put("exit_client_token", exitClientToken)
        })
        .put("healthcheck", JSONObject().put("url", healthcheckUrl).put("expected_body_contains", "ok"))
        .put("transport", JSONObject().put("camouflage", JSONObject().put("mode", "plain")))

    /**
     * default_region is the id of the first pair, so at least one region is needed: with none,
     * first() throws NoSuchElementException. The pool id is always pool-1.
     */
    fun routePool(vararg regions: Pair<String, List<JSONObject>>): JSONObject = JSONObject()
        .put("id", "pool-1")
        .put("default_region", regions.first().first)
        .put("regions", JSONArray(regions.map { (id, endpoints) ->
            JSONObject().put("id", id).put("name", "Region $id").put("endpoints", JSONArray(endpoints))
        }))

    /**
     * Serializes the payload as it stands at this call, encodes the bytes as URL-safe Base64
     * without padding and prefixes the scheme. Later edits to the JSONObject do not reach the
     * returned string.
     */
    fun encode(payload: JSONObject): String =
        "allalia://" + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().toByteArray())
}
