/*
 * Launches MainActivity and QrScannerActivity with Robolectric and drives them through their
 * views. This covers bottom navigation tabs, the import field and buttons, clipboard paste, QR
 * scan results, VPN consent on connect and the stop confirmation. Tunnel state reaches the screens
 * through TunnelStatusBus, so every test begins and ends by publishing an idle status and draining
 * the main looper. Helpers launch an activity, switch tabs, type and import a code, read view text
 * and build a camera frame that holds a QR code. Assertions check view text and visibility,
 * toasts, and the activities and services the shadows record as started.
 */
package com.allalia.mobile.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import com.allalia.mobile.R
import com.allalia.mobile.TestCodes
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The three screens of MainActivity and the QR scanner, driven through their real buttons. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * A getter, so each access returns the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    @After
    fun idleBus() {
        // The bus is a JVM-wide singleton: leave it at rest, delivered, for the next test.
        TunnelStatusBus.publish(TunnelServiceStatus(TunnelServiceState.Idle, "VPN отключён."))
        // Idling delivers the published status before the test starts or the next one begins.
        idle()
    }

    @Test
    fun startShowsVpnScreenAndTabsSwitch() {
        val activity = launch()
        // With no saved key the VPN screen shows disconnected and the no-profile hint, and its
        // connect button is disabled.
        assertEquals(app.getString(R.string.status_disconnected), activity.text(R.id.statusLabel))
        assertEquals(app.getString(R.string.no_profile_hint), activity.text(R.id.statusSubtitle))
        assertFalse(activity.requireViewById<Button>(R.id.connectButton).isEnabled)

        // Each tab switch puts that screen's fragment in fragmentContainer. The loop ends on the
        // VPN tab, so the connect button must be shown again.
        for ((tab, screen) in listOf(R.id.nav_import to ImportFragment::class.java,
                R.id.nav_settings to SettingsFragment::class.java, R.id.nav_vpn to VpnFragment::class.java)) {
            activity.tab(tab)
            assertEquals(screen, activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.javaClass)
        }
        assertTrue(activity.requireViewById<View>(R.id.connectButton).isShown)
    }

    @Test
    fun importedKeyShowsProfileCardAndIsRestoredOnRestart() {
        val code = TestCodes.encode(TestCodes.payload(profileId = "p-import"))
        val activity = launch().apply { tab(R.id.nav_import) }
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.profileCard).visibility)

        // The surrounding spaces and newline do not stop the import.
        activity.importTyped("  $code\n")
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.profileCard).visibility)
        assertEquals("p-import", activity.text(R.id.profileIdValue))
        // Once a key is saved, the import button changes to the replace-key label.
        assertEquals(app.getString(R.string.replace_key), activity.text(R.id.importButton))
        assertEquals(app.getString(R.string.key_saved), ShadowToast.getTextOfLatestToast())

        // A new start restores the saved key: the VPN screen offers to connect.
        val restarted = launch()
        assertTrue(restarted.requireViewById<Button>(R.id.connectButton).isEnabled)
        assertEquals("Сохранённый ключ восстановлен после перезапуска.", restarted.text(R.id.lastMessageValue))
    }

    @Test
    fun importRefusesEmptyBadExpiredAndReusedTrialKeys() {
        val activity = launch().apply { tab(R.id.nav_import) }
        // The initial status is kept to show that blank input leaves it unchanged.
        val status = activity.text(R.id.importStatusValue)

        activity.importTyped("   ")
        assertEquals(status, activity.text(R.id.importStatusValue))
        assertEquals(0, ShadowToast.shownToastCount())

        activity.importTyped("allalia://not-a-code")
        assertTrue(activity.text(R.id.importStatusValue).startsWith("Не удалось добавить ключ"))
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.profileCard).visibility)

        // validDays = -1 gives an expired key, which is refused with no toast and no profile card.
        activity.importTyped(TestCodes.encode(TestCodes.payload(profileId = "p-old", validDays = -1)))
        assertTrue(activity.text(R.id.importStatusValue).contains("Срок действия ключа закончился"))
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.profileCard).visibility)
        assertEquals(0, ShadowToast.shownToastCount())

        // The first trial key is accepted, and its toast is the single one counted below. A second
        // trial key with a different id is refused as already used, and the first key stays shown.
        activity.importTyped(TestCodes.encode(TestCodes.payload(profileId = "p-trial-1", trial = true, validDays = 1)))
        assertEquals("p-trial-1", activity.text(R.id.profileIdValue))
        activity.importTyped(TestCodes.encode(TestCodes.payload(profileId = "p-trial-2", trial = true, validDays = 1)))
        assertTrue(activity.text(R.id.importStatusValue).contains("Тестовый ключ уже использовался"))
        assertEquals("p-trial-1", activity.text(R.id.profileIdValue))
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun pasteTakesTheKeyFromTheClipboardOrSaysThereIsNone() {
        val code = TestCodes.encode(TestCodes.payload())
        val activity = launch().apply { tab(R.id.nav_import) }
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!

        // Only the code is taken from the surrounding text in the clip.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Ваш ключ: $code — спасибо"))
        activity.requireViewById<View>(R.id.pasteNewKeyButton).performClick()
        assertEquals(code, activity.text(R.id.connectionCodeInput))

        // A clip without a key gives a toast and leaves the field as it was.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "просто текст"))
        activity.requireViewById<View>(R.id.pasteNewKeyButton).performClick()
        assertEquals(app.getString(R.string.clipboard_has_no_key), ShadowToast.getTextOfLatestToast())
        assertEquals(code, activity.text(R.id.connectionCodeInput))
    }

    @Test
    fun scannedQrCodeComesBackAndIsImported() {
        val code = TestCodes.encode(TestCodes.payload(profileId = "p-qr"))
        val activity = launch().apply { tab(R.id.nav_import) }
        activity.requireViewById<View>(R.id.scanQrButton).performClick()
        // The scan button starts QrScannerActivity for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QrScannerActivity::class.java.name, request.intent.component!!.className)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The scanner is built with the request intent so that its result can be fed back to
        // MainActivity.
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, request.intent).setup()
        idle()
        // Idling after the frame runs the main-looper work it triggers before the scanner's state
        // is checked.
        ProcessCameraProvider.deliverFrame(qrFrame(code))
        idle()
        assertTrue(scanner.get().isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).resultCode)
        val result = shadowOf(scanner.get()).resultIntent
        assertEquals(code, result.getStringExtra(QrScannerActivity.SCAN_RESULT))
        scanner.destroy()

        // Feeding the scanner's result back imports the code just as a typed one would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        idle()
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.profileCard).visibility)
        assertEquals("p-qr", activity.text(R.id.profileIdValue))
        assertEquals(app.getString(R.string.key_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scannerWithoutCameraPermissionSaysSoAndCloseButtonFinishes() {
        // Without the camera permission, the scanner asks for it during setup.
        val refused = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        val request = shadowOf(refused).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // A denial fed back makes the scanner toast and finish.
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.camera_permission_required), ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With the permission granted, the close button finishes with RESULT_CANCELED.
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java).setup()
        scanner.get().requireViewById<View>(R.id.closeButton).performClick()
        assertTrue(scanner.get().isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner.get()).resultCode)
        scanner.destroy()
    }

    @Test
    fun connectWithoutKeyOnlyTellsTheModelAndWithKeyAsksVpnPermissionThenStartsService() {
        val activity = launch()
        // The button is disabled without a key; a click that still arrives only reaches the model.
        activity.requireViewById<View>(R.id.connectButton).performClick()
        // The click neither asks for VPN consent nor starts a service.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(app.getString(R.string.no_profile_hint), activity.text(R.id.statusSubtitle))

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.tab(R.id.nav_import)
        activity.importTyped(TestCodes.encode(TestCodes.payload()))
        activity.tab(R.id.nav_vpn)
        activity.requireViewById<View>(R.id.connectButton).performClick()
        // With a key, the click shows connecting and starts the consent activity for a result, but
        // no service yet.
        assertEquals(app.getString(R.string.status_connecting), activity.text(R.id.statusLabel))
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertNull(shadowOf(app).nextStartedService)

        // RESULT_OK from the consent starts AllaLiaVpnService with START_VPN.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val start = shadowOf(app).nextStartedService
        assertEquals("com.allalia.mobile.action.START_VPN", start.action)
        assertEquals(AllaLiaVpnService::class.java.name, start.component!!.className)
    }

    @Test
    fun disconnectAsksForConfirmationThenStopsService() {
        val activity = launch().apply { tab(R.id.nav_import) }
        activity.importTyped(TestCodes.encode(TestCodes.payload()))
        activity.tab(R.id.nav_vpn)
        // A Running status on the bus switches the VPN screen to connected and shows the entry
        // target.
        TunnelStatusBus.publish(TunnelServiceStatus(TunnelServiceState.Running, "VPN подключён.",
            entryTarget = "127.0.0.1:7001", exitTarget = "127.0.0.1:7101"))
        idle()
        assertEquals(app.getString(R.string.status_connected), activity.text(R.id.statusLabel))
        assertEquals("127.0.0.1:7001", activity.text(R.id.entryTargetValue))

        // While connected, the button first opens a confirmation dialog, and no service is started
        // until its positive button is pressed.
        activity.requireViewById<View>(R.id.connectButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNull(shadowOf(app).nextStartedService)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming sends STOP_VPN, and the screen shows disconnected again.
        assertEquals("com.allalia.mobile.action.STOP_VPN", shadowOf(app).nextStartedService.action)
        assertEquals(app.getString(R.string.status_disconnected), activity.text(R.id.statusLabel))
    }

    @Test
    fun importScreenLinksStartTheirIntents() {
        val activity = launch().apply { tab(R.id.nav_import) }
        for (button in listOf(R.id.getKeyButton, R.id.openAccountButton, R.id.supportButton)) {
            activity.requireViewById<View>(button).performClick()
        }
        // nextStartedActivity returns the most recent intent and removes it. The sequence drains
        // until null, and reversed restores click order.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_SENDTO), started.map { it.action })
        assertEquals(listOf("https", "https", "mailto"), started.map { it.data!!.scheme })
        // With no key imported, the support mail body reports the ImportRequired status.
        assertTrue(started[2].getStringExtra(Intent.EXTRA_TEXT)!!.contains("Статус: ImportRequired"))

        // With no mail app the support button opens the web contact page.
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // The support click then falls back to an https page.
        activity.requireViewById<View>(R.id.supportButton).performClick()
        val fallback = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, fallback.action)
        assertEquals("https", fallback.data!!.scheme)
    }

    /**
     * setup takes the new activity through create, start, resume and visible.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.tab(item: Int) {
        // Setting selectedItemId triggers the navigation listener as a tap would, and idle runs
        // the resulting fragment transaction.
        requireViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = item
        idle()
    }

    private fun MainActivity.importTyped(code: String) {
        requireViewById<EditText>(R.id.connectionCodeInput).setText(code)
        requireViewById<View>(R.id.importButton).performClick()
    }

    private fun Activity.text(id: Int): String = requireViewById<TextView>(id).text.toString()

    /** A camera frame (its luminance plane) showing a QR code of [text]. */
    private fun qrFrame(text: String): ImageProxy {
        // The 480 by 480 matrix is laid out row by row, so index i is x = i % width, y = i /
        // width. Set modules become 0 (black) and the rest 255 (white).
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480)
        val luminance = ByteArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) 0 else 255.toByte()
        }
        return object : ImageProxy {
            override val width = matrix.width
            override val height = matrix.height
            /**
             * There is a single plane whose rowStride equals the width, so the buffer has no
             * padding between rows.
             */
            override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(luminance)
                override val rowStride = matrix.width
            })
            /**
             * Nothing to release, because the frame only wraps an in-memory array.
             */
            override fun close() {}
        }
    }

    /**
     * Runs every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
