/*
 * Classifies tunnel startup errors: whether Android failed to create the TUN interface, whether a
 * retry is worthwhile, and which Russian message to show the user.
 */
package com.allalia.mobile.app

import java.util.Locale

object TunnelStartupFailurePolicy {
    private const val TUN_ESTABLISH_FAILURE = "failed to establish"

    /**
     * Walks the error and its whole cause chain; a message containing both required phrases
     * anywhere in it counts.
     */
    fun isTunInterfaceFailure(error: Throwable): Boolean =
        generateSequence(error) { it.cause }
            .mapNotNull { it.message?.lowercase(Locale.ROOT) }
            .any {
                TUN_ESTABLISH_FAILURE in it &&
                    ("tun interface" in it || "android tun" in it)
            }

    fun isRetryable(error: Throwable): Boolean {
        if (isTunInterfaceFailure(error)) return false
        // Only the top-level message is checked; a substring match on any of the four words makes
        // the error non-retryable, and a missing message counts as retryable.
        val normalized = error.message
            .orEmpty()
            .lowercase(Locale.ROOT)
        return "libbox" !in normalized &&
            "profile" !in normalized &&
            "key" !in normalized &&
            "expired" !in normalized
    }

    fun userMessage(error: Throwable): String =
        if (isTunInterfaceFailure(error)) {
            "Android не смог создать VPN-интерфейс. Нажмите «Повторить», чтобы запустить чистое подключение."
        } else {
            "Не удалось подключить VPN: ${error.message ?: "неизвестная ошибка."}"
        }
}
