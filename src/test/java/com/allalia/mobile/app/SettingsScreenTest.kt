package com.allalia.mobile.app

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.allalia.mobile.ConnectionCodeParser
import com.allalia.mobile.R
import com.allalia.mobile.TestCodes
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings screen of MainActivity, driven through its real buttons. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val systemProxySelector = ProxySelector.getDefault()

    @Before
    fun offline() {
        // The screen's lookups (ipinfo.io, the remote region config) go through the JVM's own
        // HttpURLConnection: send them all to a closed loopback port so they fail at once and
        // never leave the machine.
        val closedPort = ServerSocket(0).use { it.localPort }
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closedPort)))
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) {}
        })
        RoutePolicy.detectedCountry = null
    }

    @After
    fun restore() {
        ProxySelector.setDefault(systemProxySelector)
        RoutePolicy.detectedCountry = null
    }

    @Test
    fun countryButtonsChangeTheModeShownAndRefreshIpOfflineFails() {
        val activity = launchSettings()
        activity.click(R.id.btnCountryRu)
        assertEquals("Текущий режим: Россия", activity.text(R.id.settingsEffectiveMode))
        assertEquals("Белый список (РФ)", activity.text(R.id.whitelistTitle))
        activity.click(R.id.btnCountryNonRu)
        assertEquals("Текущий режим: Не Россия", activity.text(R.id.settingsEffectiveMode))
        RoutePolicy.detectedCountry = "RU"
        activity.click(R.id.btnCountryAuto)
        assertEquals("Текущий режим: Россия", activity.text(R.id.settingsEffectiveMode))
        assertEquals(app.getString(R.string.about_version, "1.0"), activity.text(R.id.settingsAppVersion))

        activity.click(R.id.btnRefreshIp)
        awaitUi(activity) { text(R.id.settingsDetectedCountry) == "Не удалось определить IP" }
        assertTrue(activity.requireViewById<View>(R.id.btnRefreshIp).isEnabled)
        assertEquals("RU", RoutePolicy.detectedCountry)
    }

    @Test
    fun whitelistDomainAddedRemovedAndReset() {
        val activity = launchSettings()
        val list = activity.requireViewById<ViewGroup>(R.id.whitelistContainer)
        addDomain(activity, " Example.ORG ")
        assertEquals(listOf("example.org", "×"), texts(list))
        (list.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        assertEquals(listOf("Список пуст"), texts(list))

        addDomain(activity, "example.net")
        activity.click(R.id.btnResetWhitelist)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Список пуст"), texts(list))
        assertTrue(RoutePolicy.activeWhitelist.isEmpty())
    }

    @Test
    fun regionButtonsOfARoutePoolStoreTheSelection() {
        val endpoint = JSONObject()
            .put("entry", TestCodes.route("127.0.0.1", 7001, 7002))
            .put("exit", TestCodes.route("127.0.0.1", 7101, 7102))
        val code = TestCodes.encode(TestCodes.payload().put("route_pool",
            TestCodes.routePool("de" to listOf(endpoint), "nl" to listOf(endpoint))))
        // The code arrives as a link, as from a browser, and is saved at start.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(code)))
            .setup().get()
        activity.requireViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_settings
        // The remote region list is fetched first; offline it fails and the pool's own regions show.
        awaitUi(activity) { requireViewById<View>(R.id.regionToggleScroll).visibility == View.VISIBLE }
        val group = activity.requireViewById<ViewGroup>(R.id.regionToggleGroup)
        assertEquals(listOf("Авто", "Region de", "Region nl"), texts(group))

        group.getChildAt(2).performClick()
        idle()
        val profile = ConnectionCodeParser.parseAndroidProfile(code)
        assertEquals("nl", VpnRegionPreferences.selected(app, profile))
        assertTrue((group.getChildAt(2) as MaterialButton).isChecked)
        assertEquals("Выбрана страна: Region nl.", activity.text(R.id.settingsRegionHint))
    }

    @Test
    fun settingsLinksStartTheirIntents() {
        val activity = launchSettings()
        for (button in listOf(R.id.btnPrivacyPolicy, R.id.btnTerms, R.id.btnAccountDeletion,
                R.id.btnBatterySettings, R.id.btnVpnSettings)) {
            activity.click(button)
        }
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW,
            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Settings.ACTION_VPN_SETTINGS), started.map { it.action })
        assertEquals(listOf("https", "https", "https"), started.take(3).map { it.data!!.scheme })

        // A device without those settings screens opens the app's details page instead.
        shadowOf(app).checkActivities(true)
        val details = ComponentName("com.android.settings", "com.android.settings.AppDetails")
        shadowOf(app.packageManager).addActivityIfNotPresent(details)
        shadowOf(app.packageManager).addIntentFilterForActivity(details,
            IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            })
        for (button in listOf(R.id.btnBatterySettings, R.id.btnVpnSettings)) {
            activity.click(button)
            val fallback = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.action)
            assertEquals("package:${app.packageName}", fallback.dataString)
        }
    }

    private fun launchSettings(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
            requireViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_settings
            idle()
        }

    private fun addDomain(activity: MainActivity, domain: String) {
        activity.click(R.id.btnAddDomain)
        val dialog = latestDialog()
        descendants(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(domain)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun MainActivity.click(id: Int) {
        requireViewById<View>(id).performClick()
        idle()
    }

    private fun MainActivity.text(id: Int): String = requireViewById<TextView>(id).text.toString()

    private fun texts(group: ViewGroup): List<String> =
        descendants(group).filterIsInstance<TextView>().map { it.text.toString() }

    private fun descendants(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

    /** Runs posted work until [done] holds, for at most 10 s (the lookups run on their own threads). */
    private fun awaitUi(activity: MainActivity, done: MainActivity.() -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (activity.done()) return
            check(System.currentTimeMillis() < deadline) { "screen did not update within 10 s" }
            Thread.sleep(20)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
