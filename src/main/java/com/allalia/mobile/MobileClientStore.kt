/*
 * Keeps a single mutable snapshot of the mobile VPN client and rewrites it when a connection code
 * is imported, a saved code is restored, manager policy JSON arrives, the user connects or
 * disconnects, or the tunnel service reports a lifecycle change. Each public method replaces
 * snapshotState with a copied or rebuilt snapshot and returns it. importedProfile records whether
 * a profile was parsed successfully, and policy application and the VPN-permission path depend on
 * it. PersistedProfileStore holds the saved code and the trial-used flag across restarts. Policy
 * updates have no effect until an import or a restore has set a profile.
 */
package com.allalia.mobile

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

class MobileClientStore(
    private val persistedProfileStore: PersistedProfileStore,
) {
    /**
     * Null until an import or restore parses a profile. A failed restore sets it back to null.
     */
    private var importedProfile: ImportedConnectionProfile? = null
    /**
     * Never mutated in place. Every transition assigns a new copy, so a snapshot a caller received
     * earlier is not changed by later calls.
     */
    private var snapshotState: MobileClientSnapshot = defaultMobileClientSnapshot()

    val snapshot: MobileClientSnapshot
        get() = snapshotState

    /**
     * Runs parse, expiry check, trial check, save and trial marking in that order. Any exception,
     * including the error() calls, lands in the catch block. That block keeps the previous
     * snapshot and falls back to ImportRequired only when no profile was imported before, so a bad
     * code does not discard a working profile.
     */
    fun importConnectionCode(code: String): MobileClientSnapshot {
        snapshotState = try {
            val profile = ConnectionCodeParser.parseAndroidProfile(code)
            val importedAt = Instant.now().toString()
            // isExpired returns false for a timestamp it cannot parse, so a malformed
            // accessValidUntil does not block the import here.
            if (profile.accessValidUntil?.let(::isExpired) == true) {
                error("Срок действия ключа закончился. Получите и добавьте новый ключ.")
            }
            // Checked before anything is saved, so a rejected trial key leaves the stored record
            // and the trial flag unchanged.
            if (profile.accessIsTrial && persistedProfileStore.hasTrialBeenUsed()) {
                error("Тестовый ключ уже использовался на этом устройстве.")
            }
            importedProfile = profile
            // The trimmed code is stored, which is the same text restorePersistedProfile later
            // hands back to the parser.
            persistedProfileStore.save(
                PersistedProfileRecord(
                    connectionCode = code.trim(),
                    profileId = profile.profileId,
                    profileName = profile.profileName,
                    importedAt = importedAt,
                )
            )
            // Uses the same importedAt timestamp as the saved record, and is written only after
            // the record has been saved.
            if (profile.accessIsTrial) {
                persistedProfileStore.markTrialUsed(profile.accessCodeId, importedAt)
            }
            // A fresh import always starts Disconnected with access Unknown until
            // applyManagerPolicySnapshot runs. clientIp and clientCountry carry over from the
            // current snapshot.
            snapshotForProfile(
                profile = profile,
                originalCode = code.trim(),
                connectionState = ClientTopLevelState.Disconnected,
                accessState = ProfileAccessState.Unknown,
                accessMessage = "Imported profile is saved locally. Awaiting manager policy state.",
                lastMessage = "Ключ сохранён. Можно подключаться.",
            )
        } catch (error: Exception) {
            // The fallback text is used only when the exception has no message.
            snapshotState.copy(
                state = if (importedProfile != null) snapshotState.state else ClientTopLevelState.ImportRequired,
                lastMessage = "Не удалось добавить ключ: ${error.message ?: "неверный ключ Android."}",
            )
        }
        return snapshotState
    }

    /**
     * With nothing stored, the current snapshot is returned untouched and no state changes.
     */
    fun restorePersistedProfile(): MobileClientSnapshot {
        val persisted = persistedProfileStore.read() ?: return snapshotState
        snapshotState = try {
            val profile = ConnectionCodeParser.parseAndroidProfile(persisted.connectionCode)
            if (profile.accessValidUntil?.let(::isExpired) == true) {
                error("Срок действия ключа закончился. Получите и добавьте новый ключ.")
            }
            importedProfile = profile
            // Keeps a live or in-progress connection state so a restore during a running tunnel
            // does not drop the UI to Disconnected. Every other state becomes Disconnected,
            // including Revoked, and access resets to Unknown, so a revocation must be applied
            // again from policy.
            val preservedState = when (snapshotState.state) {
                ClientTopLevelState.Connected,
                ClientTopLevelState.ConnectingEntry,
                ClientTopLevelState.ConnectingExit,
                ClientTopLevelState.Reconnecting,
                -> snapshotState.state
                else -> ClientTopLevelState.Disconnected
            }

            snapshotForProfile(
                profile = profile,
                originalCode = persisted.connectionCode,
                connectionState = preservedState,
                accessState = ProfileAccessState.Unknown,
                accessMessage = "Restored profile from local storage. Awaiting manager policy state.",
                lastMessage = if (preservedState == ClientTopLevelState.Connected) {
                    // Only Connected keeps its prior message. The connecting and reconnecting
                    // states get the restore message.
                    snapshotState.lastMessage
                } else {
                    "Сохранённый ключ восстановлен после перезапуска."
                },
            )
        } catch (error: Exception) {
            // A stored code that no longer parses or has expired is removed both from memory and
            // from storage. The snapshot is then rebuilt from the default with Error state, so
            // restarting with an expired key deletes it.
            importedProfile = null
            persistedProfileStore.clear()
            defaultMobileClientSnapshot().copy(
                state = ClientTopLevelState.Error,
                lastMessage = "Сохранённый ключ повреждён и удалён: ${error.message ?: "не удалось восстановить."}",
            )
        }
        return snapshotState
    }

    fun applyManagerPolicySnapshot(rawJson: String): MobileClientSnapshot {
        // Without an imported profile the JSON is not even parsed.
        val profile = importedProfile ?: return snapshotState
        val policy = try {
            val parsed = ManagerPolicySnapshotParser.parsePolicies(rawJson)
            // Takes the first policy whose profileId matches. Duplicate entries after that one are
            // ignored.
            parsed.firstOrNull { it.profileId == profile.profileId }
        } catch (error: Exception) {
            // A parse failure changes only lastMessage. State and access fields stay as they were.
            snapshotState = snapshotState.copy(
                lastMessage = "Manager policy snapshot is invalid: ${error.message ?: "bad JSON."}",
            )
            return snapshotState
        }

        snapshotState = if (policy == null) {
            snapshotState.copy(
                profileAccessState = ProfileAccessState.Unmanaged,
                profileAccessMessage = "This profile is not tracked by the local manager policy snapshot.",
                lastMessage = "Profile is imported, but manager policy for it was not found.",
            )
        } else if (policy.profileState == "revoked") {
            snapshotState.copy(
                state = ClientTopLevelState.Revoked,
                profileAccessState = ProfileAccessState.Revoked,
                profileAccessMessage = "This Android profile was revoked in manager. Import a newly issued code.",
                lastMessage = "Profile revoked by manager.",
            )
        } else {
            // An Active policy lifts a Revoked state back to Disconnected. Any other state, such
            // as Connected, is kept as is.
            val wasRevoked = snapshotState.state == ClientTopLevelState.Revoked
            snapshotState.copy(
                state = if (wasRevoked) ClientTopLevelState.Disconnected else snapshotState.state,
                profileAccessState = ProfileAccessState.Active,
                profileAccessMessage = "This profile is recognized by manager and is not revoked.",
                lastMessage = "Profile is valid and ready for Android tunnel startup.",
            )
        }
        return snapshotState
    }

    /**
     * Has a side effect: when the imported profile's expiry has passed, the snapshot is forced to
     * Revoked and its expiry fields are refreshed. A missing profile, a missing expiry or an
     * unparseable expiry yields expired = false. Otherwise the result is true unless the state is
     * ImportRequired or Revoked.
     */
    fun canConnect(): Boolean {
        val expiryInfo = describeAccessExpiry(importedProfile?.accessValidUntil)
        if (expiryInfo.expired) {
            snapshotState = snapshotState.copy(
                state = ClientTopLevelState.Revoked,
                profileAccessState = ProfileAccessState.Revoked,
                profileAccessMessage = "Срок действия ключа закончился. Получите и добавьте новый ключ.",
                lastMessage = "Подключение невозможно: срок действия ключа закончился.",
                accessDaysRemaining = expiryInfo.daysRemaining,
                accessExpiresSoon = expiryInfo.expiresSoon,
                accessExpired = expiryInfo.expired,
                accessExpiryMessage = expiryInfo.message,
            )
            return false
        }
        return snapshotState.state != ClientTopLevelState.ImportRequired &&
            snapshotState.state != ClientTopLevelState.Revoked
    }

    /**
     * Runs canConnect first, so Revoked, ImportRequired and expired keys return early. The usual
     * outcome is a move to ConnectingEntry.
     */
    fun requestConnect(): MobileClientSnapshot {
        if (!canConnect()) {
            return snapshotState
        }
        snapshotState = when {
            snapshotState.state == ClientTopLevelState.Revoked ->
                snapshotState.copy(lastMessage = "Connect blocked. This profile was revoked in manager.")
            snapshotState.state == ClientTopLevelState.ImportRequired ->
                snapshotState.copy(lastMessage = "Сначала добавьте ключ Android.")
            else ->
                snapshotState.copy(
                    state = ClientTopLevelState.ConnectingEntry,
                    lastMessage = "VPN подключается.",
                )
        }
        return snapshotState
    }

    fun requestDisconnect(): MobileClientSnapshot {
        // ImportRequired is a no-op and Revoked keeps its state. Every other state, including
        // Error and the connecting states, becomes Disconnected.
        snapshotState = when (snapshotState.state) {
            ClientTopLevelState.ImportRequired -> snapshotState
            ClientTopLevelState.Revoked ->
                snapshotState.copy(lastMessage = "Profile remains revoked. Import a newly issued code to continue.")
            else ->
                snapshotState.copy(
                    state = ClientTopLevelState.Disconnected,
                    lastMessage = "VPN отключён. Можно подключиться снова.",
                )
        }
        return snapshotState
    }

    fun onVpnPermissionRequired(): MobileClientSnapshot {
        if (!canConnect()) {
            return snapshotState
        }
        // A null importedProfile forces ImportRequired even when the state says otherwise.
        // Otherwise only lastMessage changes and the state is left as it is.
        snapshotState = if (snapshotState.state == ClientTopLevelState.ImportRequired || importedProfile == null) {
            snapshotState.copy(
                state = ClientTopLevelState.ImportRequired,
                lastMessage = "Сначала добавьте ключ Android.",
            )
        } else if (snapshotState.state == ClientTopLevelState.Revoked) {
            snapshotState.copy(
                lastMessage = "Connect blocked. This profile was revoked in manager.",
            )
        } else {
            snapshotState.copy(lastMessage = "Android requires VPN permission before the tunnel service can start.")
        }
        return snapshotState
    }

    /**
     * Gated by canConnect like requestConnect, and on success sets ConnectingEntry again even if
     * requestConnect already did.
     */
    fun onTunnelServiceStarting(): MobileClientSnapshot {
        if (!canConnect()) {
            return snapshotState
        }
        snapshotState = when {
            snapshotState.state == ClientTopLevelState.ImportRequired ->
                snapshotState.copy(
                    lastMessage = "Import a profile before starting the Android VPN service.",
                )
            snapshotState.state == ClientTopLevelState.Revoked ->
                snapshotState.copy(
                    lastMessage = "Tunnel start blocked. The current profile is revoked.",
                )
            else ->
                snapshotState.copy(
                    state = ClientTopLevelState.ConnectingEntry,
                    lastMessage = "VPN подключается.",
                )
        }
        return snapshotState
    }

    fun onTunnelServiceRunning(
        message: String,
        clientIp: String?,
        clientCountry: String?,
        entryTarget: String? = null,
        exitTarget: String? = null,
    ): MobileClientSnapshot {
        // Does not call canConnect, so key expiry is not rechecked when the service reports
        // running.
        snapshotState = when {
            snapshotState.state == ClientTopLevelState.Revoked ->
                snapshotState.copy(
                    lastMessage = "VpnService is running, but this profile is revoked.",
                )
            snapshotState.state == ClientTopLevelState.ImportRequired ->
                snapshotState.copy(
                    lastMessage = "VpnService is active, but no profile is imported.",
                )
            else ->
                snapshotState.copy(
                    state = ClientTopLevelState.Connected,
                    entryTarget = entryTarget ?: snapshotState.entryTarget,
                    exitTarget = exitTarget ?: snapshotState.exitTarget,
                    lastMessage = message,
                    clientIp = clientIp,
                    clientCountry = clientCountry,
                )
        }
        return snapshotState
    }

    fun onTunnelServiceStopped(message: String): MobileClientSnapshot {
        // Every state other than ImportRequired and Revoked ends as Disconnected, matching
        // requestDisconnect but with the service's message.
        snapshotState = when (snapshotState.state) {
            ClientTopLevelState.ImportRequired -> snapshotState.copy(lastMessage = message)
            ClientTopLevelState.Revoked ->
                snapshotState.copy(lastMessage = "Profile remains revoked. $message")
            else ->
                snapshotState.copy(
                    state = ClientTopLevelState.Disconnected,
                    lastMessage = message,
                )
        }
        return snapshotState
    }

    /**
     * A stopping service maps to Reconnecting, which restorePersistedProfile preserves.
     */
    fun onTunnelServiceStopping(message: String): MobileClientSnapshot =
        onTunnelServiceState(ClientTopLevelState.Reconnecting, message)

    fun onTunnelServiceError(message: String): MobileClientSnapshot =
        onTunnelServiceState(ClientTopLevelState.Error, message)

    private fun onTunnelServiceState(state: ClientTopLevelState, message: String): MobileClientSnapshot {
        // Revoked and ImportRequired keep their state, so connect gating still blocks them.
        snapshotState = when (snapshotState.state) {
            ClientTopLevelState.ImportRequired, ClientTopLevelState.Revoked -> snapshotState.copy(lastMessage = message)
            else -> snapshotState.copy(
                state = state,
                lastMessage = message,
            )
        }
        return snapshotState
    }

    /**
     * Builds a whole new snapshot from the profile instead of copying one. Only clientIp and
     * clientCountry come from the current snapshot. Each target reads "controlHost:controlPort /
     * dataHost:dataPort", for example "a:1 / b:2".
     */
    private fun snapshotForProfile(
        profile: ImportedConnectionProfile,
        originalCode: String,
        connectionState: ClientTopLevelState,
        accessState: ProfileAccessState,
        accessMessage: String,
        lastMessage: String,
    ): MobileClientSnapshot {
        val expiryInfo = describeAccessExpiry(profile.accessValidUntil)
        return MobileClientSnapshot(
            profileName = profile.profileName,
            profileId = profile.profileId,
            connectionCode = originalCode,
            state = connectionState,
            profileAccessState = accessState,
            profileAccessMessage = accessMessage,
            entryTarget = "${profile.entry.controlHost}:${profile.entry.controlPort} / ${profile.entry.dataHost}:${profile.entry.dataPort}",
            exitTarget = "${profile.exit.controlHost}:${profile.exit.controlPort} / ${profile.exit.dataHost}:${profile.exit.dataPort}",
            lastMessage = lastMessage,
            clientIp = snapshotState.clientIp,
            clientCountry = snapshotState.clientCountry,
            accessValidUntil = profile.accessValidUntil,
            accessDaysRemaining = expiryInfo.daysRemaining,
            accessExpiresSoon = expiryInfo.expiresSoon,
            accessExpired = expiryInfo.expired,
            accessExpiryMessage = expiryInfo.message,
        )
    }

    /**
     * A null, blank or unparseable expiry gives daysRemaining null with both flags false and no
     * message. Otherwise daysRemaining counts started days. Expiry 30 h ahead: DAYS.between = 1,
     * so the result is 2, and 30 ≥ 24 means not expiring soon. Expiry 5 h ahead: 0 + 1 = 1, and
     * expiresSoon is true.
     */
    private fun describeAccessExpiry(validUntil: String?): AccessExpiryDescription {
        if (validUntil.isNullOrBlank()) {
            return AccessExpiryDescription(null, false, false, null)
        }

        return runCatching {
            val expiryInstant = Instant.parse(validUntil)
            val now = Instant.now()
            // A key expiring at exactly this instant counts as expired, the same boundary
            // isExpired uses.
            val expired = !expiryInstant.isAfter(now)
            val hoursRemaining = ChronoUnit.HOURS.between(now, expiryInstant)
            // DAYS.between truncates toward zero. Expiry 3 h past: 0 + 1 = 1, so an expired key
            // can still report 1. Expiry 2 days past: −2 + 1 = −1, which is floored to 0.
            val daysRemaining = maxOf(0L, ChronoUnit.DAYS.between(now, expiryInstant) + 1)
            val expiresSoon = !expired && hoursRemaining < 24
            val message = when {
                expired ->
                    "Срок действия ключа закончился. Купите новый ключ и импортируйте его в приложение."
                expiresSoon ->
                    "Ключ закончится меньше чем через сутки. Лучше купить новый ключ заранее."
                else ->
                    "Ключ действует до ${formatExpiry(expiryInstant)}."
            }
            AccessExpiryDescription(
                daysRemaining = daysRemaining,
                expiresSoon = expiresSoon,
                expired = expired,
                message = message,
            )
        }.getOrElse { AccessExpiryDescription(null, false, false, null) }
    }

    /**
     * A boundary-equal timestamp counts as expired. A parse failure returns false, so malformed
     * values never count as expired.
     */
    private fun isExpired(validUntil: String): Boolean {
        return runCatching {
            !Instant.parse(validUntil).isAfter(Instant.now())
        }.getOrDefault(false)
    }

    /**
     * Uses the device's default time zone, so the same instant can be shown as different
     * wall-clock times on different devices.
     */
    private fun formatExpiry(expiry: Instant): String {
        return EXPIRY_FORMATTER.format(expiry.atZone(ZoneId.systemDefault()))
    }

    /**
     * Plain result holder so canConnect and snapshotForProfile can fill the four expiry fields
     * from one computation.
     */
    private data class AccessExpiryDescription(
        val daysRemaining: Long?,
        val expiresSoon: Boolean,
        val expired: Boolean,
        val message: String?,
    )

    companion object {
        /**
         * Shows the full month name in Russian and a 24-hour time.
         */
        private val EXPIRY_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("d MMMM yyyy 'г.,' HH:mm", Locale("ru"))
    }
}
