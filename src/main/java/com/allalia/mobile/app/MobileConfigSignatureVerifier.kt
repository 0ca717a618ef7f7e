package com.allalia.mobile.app

import android.content.Context
import org.json.JSONObject

/**
 * Decides which remote config may be used. A signed envelope (a "payload" with its "signature")
 * can only be trusted through a signing key the app holds, and the app holds none, so every
 * signed envelope is rejected. A legacy config, with neither field, is used as it is.
 */
object MobileConfigSignatureVerifier {
    @Suppress("UNUSED_PARAMETER")
    fun payloadOrLegacy(context: Context, json: JSONObject, source: String): JSONObject? {
        if (!json.has("signature") && !json.has("payload")) {
            MobileDiagnosticLog.info("mobile_config_legacy_unsigned source=$source")
            return json
        }
        MobileDiagnosticLog.warn("mobile_config_signature_rejected source=$source reason=no_trusted_key")
        return null
    }
}
