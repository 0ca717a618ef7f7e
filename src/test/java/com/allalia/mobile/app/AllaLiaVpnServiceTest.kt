/*
 * Drives AllaLiaVpnService through Robolectric with the START, STOP and PAUSE intents. The tests
 * check the status on TunnelStatusBus, the persisted wish, the alarm and the notifications. Each
 * lookup enters the replacement ProxySelector, which counts it and then blocks on lookupPermits.
 * That lets a test read the status START publishes first, then release permits so the lifecycle
 * thread moves on. The await helpers poll because the lifecycle runs off the test thread.
 */
package com.allalia.mobile.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import com.allalia.mobile.MobileClientStore
import com.allalia.mobile.PersistedProfileStore
import com.allalia.mobile.R
import com.allalia.mobile.TestCodes
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The service's commands as the app, the notification and the receivers send them. No TUN can be
 * opened here and Robolectric offers no usable network, so START never reaches Running.
 *
 * Each start first looks up the user's country at public hosts; a ProxySelector holds those
 * lookups (so the test knows where the lifecycle thread is) and then fails them, so no outside
 * host is contacted.
 */
@RunWith(RobolectricTestRunner::class)
class AllaLiaVpnServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The shadow lets the tests peek at the next scheduled alarm.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * This is read when the test object is built, before closeOutsideHosts replaces the default,
     * so reopen can restore it.
     */
    private val previousSelector = ProxySelector.getDefault()
    /**
     * Counts the lookups that reached the selector, whether or not they were let through.
     */
    private val lookups = AtomicInteger()
    /**
     * The semaphore starts with no permits, so every lookup waits until a test releases one or 10
     * seconds pass.
     */
    private val lookupPermits = Semaphore(0)

    @Before
    fun closeOutsideHosts() {
        RoutePolicy.detectedCountry = null
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                lookups.incrementAndGet()
                // The tryAcquire result is ignored: without a permit the lookup still fails after
                // 10 seconds.
                lookupPermits.tryAcquire(10, TimeUnit.SECONDS)
                throw IOException("outside hosts are closed in tests: $uri")
            }

            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
        })
    }

    @After
    fun reopen() {
        // 1,000 permits free any lookup still blocked and any that follow, so no lifecycle thread
        // stays parked after the test.
        lookupPermits.release(1_000)
        ProxySelector.setDefault(previousSelector)
    }

    /**
     * Builds a new service, runs onCreate and delivers the intent as start id 1; later commands
     * reuse the controller with higher ids.
     */
    private fun command(action: String): ServiceController<AllaLiaVpnService> =
        Robolectric.buildService(AllaLiaVpnService::class.java, Intent(action)).create().startCommand(0, 1)

    private fun awaitStatus(message: String): TunnelServiceStatus {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        // Returns the current status even on timeout, so the caller's assertEquals shows what was
        // reached.
        while (TunnelStatusBus.current().message != message && System.nanoTime() < deadline) Thread.sleep(10)
        return TunnelStatusBus.current()
    }

    /** The failure path stops the service last, after publishing and clearing the wish. */
    private fun awaitStoppedBySelf(service: AllaLiaVpnService) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!shadowOf(service).isStoppedBySelf && System.nanoTime() < deadline) Thread.sleep(10)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    private fun awaitLookups(count: Int) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (lookups.get() < count && System.nanoTime() < deadline) Thread.sleep(10)
        // Requires an exact match, so an extra lookup also fails the test.
        assertEquals(count, lookups.get())
    }

    @Test
    fun startWithoutSavedKeyPublishesStartingThenError() {
        // The lookup is still held here, so the next checks see the state START sets before
        // startup goes on.
        val service = command(START).get()

        assertEquals(TunnelServiceStatus(TunnelServiceState.Starting, "VPN подключается."), TunnelStatusBus.current())
        assertTrue(AllaLiaVpnPersistence.isDesired(app))
        // An alarm exists while the wish is set; the failure path removes it along with the wish.
        assertNotNull(alarms.peekNextScheduledAlarm())
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // Lets the held lookups fail, so startup proceeds and finds no saved key.
        lookupPermits.release(1_000)
        assertEquals(TunnelServiceStatus(TunnelServiceState.Error, "Не найден сохранённый ключ Android."), awaitStatus("Не найден сохранённый ключ Android."))
        awaitStoppedBySelf(service)
        assertFalse(AllaLiaVpnPersistence.isDesired(app))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun startWithoutNetworkRetriesAndStopStops() {
        // Saves a profile to the preferences the service reads, so startup gets past the key check
        // and fails later.
        MobileClientStore(PersistedProfileStore(SecureProfilePreferences.open(app)))
            .importConnectionCode(TestCodes.encode(TestCodes.payload()))
        val controller = command(START)
        assertEquals(TunnelServiceState.Starting, TunnelStatusBus.current().state)

        // Only two lookups are let through; the next one, from the restarted attempt, blocks, and
        // awaitLookups(3) waits for it.
        lookupPermits.release(2)
        val retry = awaitStatus("Связь прервалась. Переподключаю VPN...")
        assertEquals(TunnelServiceState.Starting, retry.state)
        assertEquals("Связь прервалась. Переподключаю VPN...", retry.message)
        // The wish stays set during the back-off, so the service keeps retrying.
        assertTrue(AllaLiaVpnPersistence.isDesired(app))
        // The restart after the back-off starts a new attempt, held in its country lookup.
        awaitLookups(3)

        // STOP reaches the same service as start id 2 while the new attempt is held in its lookup.
        controller.withIntent(Intent(STOP)).startCommand(0, 2)
        // Checked with no wait, so STOP must publish Stopping within onStartCommand itself.
        assertEquals(TunnelServiceStatus(TunnelServiceState.Stopping, "VPN отключён."), TunnelStatusBus.current())
        assertFalse(AllaLiaVpnPersistence.isDesired(app))
        assertNull(alarms.peekNextScheduledAlarm())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun stopWhilePausedStopsTheService() {
        // PAUSE is the first command, with no START before it.
        val controller = command(PAUSE)

        controller.withIntent(Intent(STOP)).startCommand(0, 2)
        assertEquals(TunnelServiceStatus(TunnelServiceState.Stopping, "VPN отключён."), TunnelStatusBus.current())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun pauseShowsPausedStatusAndItsNotificationResumes() {
        // The permission is granted so the paused notification can be read back from
        // NotificationManager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The wish is set first so the test shows that PAUSE clears it.
        AllaLiaVpnPersistence.setDesired(app, true)
        val controller = command(PAUSE)

        assertEquals(TunnelServiceStatus(TunnelServiceState.Idle, app.getString(R.string.vpn_paused_message)), TunnelStatusBus.current())
        assertFalse(AllaLiaVpnPersistence.isDesired(app))
        assertNull(alarms.peekNextScheduledAlarm())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2001)
        // single() also asserts that the notification carries exactly one action.
        val resume = notification.actions.single()
        assertEquals(app.getString(R.string.vpn_resume), resume.title.toString())

        // savedIntent is the intent inside the action's PendingIntent, delivered to the same
        // service as a tap on the action would deliver it.
        controller.withIntent(shadowOf(resume.actionIntent).savedIntent).startCommand(0, 2)
        assertEquals(TunnelServiceStatus(TunnelServiceState.Starting, "VPN подключается."), TunnelStatusBus.current())
        assertTrue(AllaLiaVpnPersistence.isDesired(app))
        // With the lookups freed and no saved key, the resumed start ends in Error, like a plain
        // START.
        lookupPermits.release(1_000)
        assertEquals(TunnelServiceState.Error, awaitStatus("Не найден сохранённый ключ Android.").state)
        awaitStoppedBySelf(controller.get())
    }

    private companion object {
        const val START = "com.allalia.mobile.action.START_VPN"
        const val STOP = "com.allalia.mobile.action.STOP_VPN"
        const val PAUSE = "com.allalia.mobile.action.PAUSE_VPN"
    }
}
