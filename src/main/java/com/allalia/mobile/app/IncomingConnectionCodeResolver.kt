package com.allalia.mobile.app

import android.content.Intent
import com.allalia.mobile.ConnectionCodeParser

/**
 * Extracts AllaLia connection codes from incoming Android deep links and shared text.
 *
 * The resolver accepts only codes that [ConnectionCodeParser] recognizes as connection codes.
 */
object IncomingConnectionCodeResolver {
    fun resolve(intent: Intent?): IncomingConnectionCode? {
        if (intent == null) {
            return null
        }

        // A VIEW link is tried first. Shared text is considered only when that yields nothing.
        return resolveDeepLink(intent) ?: resolveSharedText(intent)
    }

    private fun resolveDeepLink(intent: Intent): IncomingConnectionCode? {
        if (intent.action != Intent.ACTION_VIEW) {
            return null
        }

        // Only a valid AllaLia code taken from the link data is accepted here.
        val value = intent.dataString
        val code = extractConnectionCode(value) ?: return null

        return IncomingConnectionCode(code = code, source = "deep-link")
    }

    private fun resolveSharedText(intent: Intent): IncomingConnectionCode? {
        // The MIME type must be exactly "text/plain". Other text types are ignored.
        if (intent.action != Intent.ACTION_SEND || intent.type != "text/plain") {
            return null
        }

        // Shared text may contain other text around the code; only a valid AllaLia code
        // is extracted from it.
        val value = intent.getStringExtra(Intent.EXTRA_TEXT)
        val code = extractConnectionCode(value) ?: return null

        return IncomingConnectionCode(code = code, source = "shared-text")
    }

    /**
     * Finds a complete AllaLia code inside user-provided text and validates it with the
     * shared parser.
     */
    fun extractConnectionCode(value: String?): String? {
        // Null or whitespace-only input returns null.
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) {
            return null
        }

        return CONNECTION_CODE_REGEX.find(text)
            ?.value
            ?.takeIf(ConnectionCodeParser::isConnectionCode)
    }

    // Match the complete code token after recognized schemes. Optional trailing Base64
    // padding is included, then the shared parser validates the match.
    private val CONNECTION_CODE_REGEX = Regex(
        pattern = """(?:allalia|allalia\+gzip)://[A-Za-z0-9_-]+={0,2}""",
        option = RegexOption.IGNORE_CASE
    )
}
