/*
 * Exercises MobileClientStore over a PersistedProfileStore backed by Robolectric shared
 * preferences: importing and restoring codes, the expiry countdown, one-use trial codes, manager
 * policy snapshots and tunnel service events. Tests create several stores over the same persisted
 * object, so whatever one store saves, a later store reads. Each result is the snapshot the store
 * returns, and the tests check its state, its messages and its access fields.
 */
package com.allalia.mobile

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileClientStoreTest {
    private val preferences = RuntimeEnvironment.getApplication()
        .getSharedPreferences("client_store_test", Context.MODE_PRIVATE)
    /**
     * Shared by every store in a test, which lets a second store restore what the first saved.
     */
    private val persisted = PersistedProfileStore(preferences)

    @Test
    fun importedKeyFillsSnapshotAndIsRestoredByNewStore() {
        val code = TestCodes.encode(TestCodes.payload())
        // The spaces around the code are dropped before storing, as the connectionCode check below
        // shows.
        val imported = MobileClientStore(persisted).importConnectionCode(" $code ")

        assertEquals(ClientTopLevelState.Disconnected, imported.state)
        assertEquals("p-test", imported.profileId)
        assertEquals("ru via de", imported.profileName)
        assertEquals(code, imported.connectionCode)
        // A target is written as host:port for the first port, then " / ", then host:port for the
        // second.
        assertEquals("127.0.0.1:7001 / 127.0.0.1:7002", imported.entryTarget)
        assertEquals("127.0.0.1:7101 / 127.0.0.1:7102", imported.exitTarget)
        // Stays Unknown until a manager policy snapshot names the profile.
        assertEquals(ProfileAccessState.Unknown, imported.profileAccessState)
        assertEquals("Ключ сохранён. Можно подключаться.", imported.lastMessage)
        assertNotNull(imported.accessValidUntil)
        // TestCodes.payload gives 30 days of access by default, so 30 days remain right after
        // import.
        assertEquals(30L, imported.accessDaysRemaining)
        assertFalse(imported.accessExpiresSoon)
        assertFalse(imported.accessExpired)
        assertTrue(imported.accessExpiryMessage!!.startsWith("Ключ действует до "))
        // The saved record holds the trimmed code, not the padded input.
        assertEquals(code, persisted.read()!!.connectionCode)

        // A new store has no state of its own, so everything here is read back from the saved
        // record.
        val restored = MobileClientStore(persisted).restorePersistedProfile()
        assertEquals(ClientTopLevelState.Disconnected, restored.state)
        assertEquals("p-test", restored.profileId)
        assertEquals(code, restored.connectionCode)
        assertEquals("Сохранённый ключ восстановлен после перезапуска.", restored.lastMessage)
        assertEquals(30L, restored.accessDaysRemaining)

        // Less than a day left: one (partial) day, flagged as expiring soon.
        val soon = TestCodes.payload(profileId = "p-soon")
        // Only five hours remain. The partial day rounds up to 1 and also sets the expiring-soon
        // flag.
        soon.getJSONObject("client").getJSONObject("access").put("valid_until", Instant.now().plus(5, ChronoUnit.HOURS).toString())
        val expiring = MobileClientStore(persisted).importConnectionCode(TestCodes.encode(soon))
        assertEquals(1L, expiring.accessDaysRemaining)
        assertTrue(expiring.accessExpiresSoon)
        assertEquals("Ключ закончится меньше чем через сутки. Лучше купить новый ключ заранее.", expiring.accessExpiryMessage)
    }

    @Test
    fun usedTrialStaysRefusedAfterTheProfileIsCleared() {
        val store = MobileClientStore(persisted)
        assertEquals(ClientTopLevelState.Disconnected, store.importConnectionCode(TestCodes.encode(TestCodes.payload(profileId = "trial-1", trial = true))).state)
        // The trial mark is per device: a fresh store, another trial code, a cleared profile record.
        persisted.clear()
        val again = MobileClientStore(persisted)
        val reused = again.importConnectionCode(TestCodes.encode(TestCodes.payload(profileId = "trial-2", trial = true)))
        assertEquals(ClientTopLevelState.ImportRequired, reused.state)
        assertEquals("Не удалось добавить ключ: Тестовый ключ уже использовался на этом устройстве.", reused.lastMessage)
        // A refused import writes no profile record.
        assertNull(persisted.read())
        // A paid key is still accepted.
        assertEquals("p-paid", again.importConnectionCode(TestCodes.encode(TestCodes.payload(profileId = "p-paid"))).profileId)
    }

    @Test
    fun restoreDeletesStoredKeyThatHasExpired() {
        // Saved straight to the record, skipping the import checks, with access that ended a day
        // ago.
        persisted.save(PersistedProfileRecord(TestCodes.encode(TestCodes.payload(validDays = -1)), "p-test", "ru via de", Instant.now().toString()))

        val restored = MobileClientStore(persisted).restorePersistedProfile()

        // Restore treats the expired code as damaged: the state becomes Error and the record is
        // deleted.
        assertEquals(ClientTopLevelState.Error, restored.state)
        assertTrue(restored.lastMessage.startsWith("Сохранённый ключ повреждён и удалён: "))
        assertNull(persisted.read())
    }

    @Test
    fun managerPolicySnapshotRevokesActivatesOrLeavesProfileUnmanaged() {
        val store = MobileClientStore(persisted)
        // The first pair, for profile "other", is always revoked. Only the pair whose profileId
        // matches the imported profile changes the result.
        fun policy(state: String, id: String = "p-test") = """{"relayPairs":[{"profileId":"other","profileState":"revoked"},{"profileId":"$id","profileState":"$state"}]}"""
        // Nothing imported yet: ignored.
        assertEquals(ProfileAccessState.Unknown, store.applyManagerPolicySnapshot(policy("revoked")).profileAccessState)
        store.importConnectionCode(TestCodes.encode(TestCodes.payload()))

        val revoked = store.applyManagerPolicySnapshot(policy("revoked"))
        assertEquals(ClientTopLevelState.Revoked, revoked.state)
        assertEquals(ProfileAccessState.Revoked, revoked.profileAccessState)
        assertFalse(store.canConnect())

        // Bad JSON changes only the message. The earlier Revoked state and access state stay.
        val invalid = store.applyManagerPolicySnapshot("{not json")
        assertEquals(ClientTopLevelState.Revoked, invalid.state)
        assertEquals(ProfileAccessState.Revoked, invalid.profileAccessState)
        assertTrue(invalid.lastMessage.startsWith("Manager policy snapshot is invalid: "))

        // An active pair takes the profile from Revoked back to Disconnected and allows connecting
        // again.
        val active = store.applyManagerPolicySnapshot(policy("active"))
        assertEquals(ClientTopLevelState.Disconnected, active.state)
        assertEquals(ProfileAccessState.Active, active.profileAccessState)
        assertTrue(store.canConnect())

        // No pair names p-test, so the access state becomes Unmanaged, but connecting is not
        // blocked.
        val unmanaged = store.applyManagerPolicySnapshot(policy("active", id = "someone-else"))
        assertEquals(ClientTopLevelState.Disconnected, unmanaged.state)
        assertEquals(ProfileAccessState.Unmanaged, unmanaged.profileAccessState)
        assertEquals("Profile is imported, but manager policy for it was not found.", unmanaged.lastMessage)
    }

    @Test
    fun tunnelErrorOrRestartKeepsMissingAndRevokedProfilesBlocked() {
        val store = MobileClientStore(persisted)
        // Without a profile, both service events leave the state ImportRequired, whatever their
        // message says.
        assertEquals(ClientTopLevelState.ImportRequired, store.onTunnelServiceError("refused").state)
        assertEquals(ClientTopLevelState.ImportRequired, store.onTunnelServiceStopping("restarting").state)
        assertFalse(store.canConnect())

        store.importConnectionCode(TestCodes.encode(TestCodes.payload()))
        store.applyManagerPolicySnapshot("""{"relayPairs":[{"profileId":"p-test","profileState":"revoked"}]}""")
        // The error text becomes lastMessage, but the state stays Revoked.
        val error = store.onTunnelServiceError("profile revoked")
        assertEquals(ClientTopLevelState.Revoked, error.state)
        assertEquals("profile revoked", error.lastMessage)
        assertEquals(ClientTopLevelState.Revoked, store.onTunnelServiceStopping("restarting").state)
        assertFalse(store.canConnect())
    }
}
