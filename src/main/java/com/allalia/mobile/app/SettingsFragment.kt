/*
 * Settings screen for the VPN client, covering connection status, route region choice, country
 * routing mode, the direct-traffic domain whitelist, system settings shortcuts and document links.
 * Status text follows the activity-scoped view model's snapshot, while country mode and whitelist
 * are read from and written to RoutePolicy, which is initialised before any of them is used.
 * Region buttons come first from a cached option list, then from a background fetch, and fall back
 * to the profile's own route pool. Background threads post results back with runOnUiThread and
 * drop them when the view binding has already been cleared.
 */
package com.allalia.mobile.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.allalia.mobile.ClientTopLevelState
import com.allalia.mobile.ConnectionCodeParser
import com.allalia.mobile.ImportedConnectionProfile
import com.allalia.mobile.PersistedProfileStore
import com.allalia.mobile.R
import com.allalia.mobile.databinding.FragmentSettingsBinding

class SettingsFragment : Fragment() {
    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws once _binding is null, so callbacks that can run after onDestroyView check _binding
     * first.
     */
    private val binding get() = _binding!!

    /**
     * Options fetched for the region buttons; while empty, the buttons are built from the
     * profile's route pool regions.
     */
    private var remoteRegionOptions: List<MobileRegionOption> = emptyList()
    /**
     * Set while a region fetch thread runs, so that only one fetch is in flight and the card can
     * show a loading message.
     */
    private var regionOptionsLoading = false
    /**
     * True while updateRegionUi rebuilds the buttons, so that region click listeners ignore events
     * during the rebuild.
     */
    private var updatingRegionUi = false
    /**
     * Maps each generated button view id to the region id it selects, including the auto entry.
     */
    private val regionButtonIds = mutableMapOf<Int, String>()

    /**
     * Scoped to the activity, so this fragment shares the snapshot with other screens; the factory
     * only matters if the activity has no instance yet.
     */
    private val viewModel: MainViewModel by activityViewModels {
        MainViewModelFactory(
            SecureProfilePreferences.open(requireContext().applicationContext)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before updateCountryUi, updateWhitelistUi or the click handlers read
        // RoutePolicy state.
        RoutePolicy.init(requireContext().applicationContext)

        val versionName = requireContext().packageManager
            .getPackageInfo(requireContext().packageName, 0).versionName ?: ""
        binding.settingsAppVersion.text = getString(R.string.about_version, versionName)
        // Loads the cached options synchronously so the first render can show them without waiting
        // for the network.
        currentProfile()
            ?.takeIf { it.routePool != null }
            ?.let { remoteRegionOptions = MobileResilienceProfileResolver.cachedRegionOptions(requireContext().applicationContext, it) }
        refreshRemoteRegionOptions()

        viewModel.snapshot.observe(viewLifecycleOwner) { snapshot ->
            val isConnected = snapshot.state == ClientTopLevelState.Connected
            binding.settingsStateValue.text = when (snapshot.state) {
                ClientTopLevelState.Connected -> "Подключено"
                ClientTopLevelState.Disconnected -> "Отключено"
                ClientTopLevelState.ImportRequired -> "Нет профиля"
                ClientTopLevelState.Revoked -> "Доступ отозван"
                ClientTopLevelState.Error -> "Ошибка"
                else -> snapshot.state.name
            }
            binding.settingsEntryValue.text = if (isConnected)
                snapshot.entryTarget.takeIf { it.isNotBlank() } ?: "—" else "—"
            binding.settingsExitValue.text = if (isConnected)
                snapshot.exitTarget.takeIf { it.isNotBlank() } ?: "—" else "—"
            binding.settingsProfileValue.text = if (isConnected && snapshot.exitTarget.isNotBlank())
                "Россия → ${snapshot.exitTarget}" else "—"
            updateRegionUi()
        }

        // Draws the region card right away rather than waiting for the first snapshot to arrive.
        updateRegionUi()

        // Country mode
        updateCountryUi()
        updateWhitelistUi()

        // The whitelist is refreshed with the country UI, because its title depends on isRussianUser().
        binding.btnCountryAuto.setOnClickListener {
            RoutePolicy.setOverride(UserCountryOverride.AUTO)
            updateCountryUi()
            updateWhitelistUi()
        }
        binding.btnCountryRu.setOnClickListener {
            RoutePolicy.setOverride(UserCountryOverride.RU)
            updateCountryUi()
            updateWhitelistUi()
        }
        binding.btnCountryNonRu.setOnClickListener {
            RoutePolicy.setOverride(UserCountryOverride.NON_RU)
            updateCountryUi()
            updateWhitelistUi()
        }
        binding.btnRefreshIp.setOnClickListener {
            // Stays disabled until the thread re-enables it on success or failure, which blocks
            // parallel lookups.
            binding.btnRefreshIp.isEnabled = false
            binding.settingsDetectedCountry.text = "Определяем IP..."
            kotlin.concurrent.thread {
                try {
                    // Look up the public IP and country of the current network.
                    val connection = AndroidNetworkBinder.openHttpConnection(
                        requireContext().applicationContext,
                        java.net.URL("https://ipinfo.io/json")
                    )
                    connection.setRequestProperty("User-Agent", "curl/7.68.0")
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    // The connection is disconnected in finally, even when reading the body
                    // throws.
                    val body = try {
                        connection.inputStream.bufferedReader().use { it.readText() }
                    } finally {
                        connection.disconnect()
                    }
                    val json = org.json.JSONObject(body)
                    // Missing fields fall back to the given defaults instead of throwing; a
                    // malformed body throws and is handled by the catch below.
                    val country = json.optString("country", "Unknown")
                    val ip = json.optString("ip", "unknown")
                    RoutePolicy.detectedCountry = country
                    activity?.runOnUiThread {
                        // The view may have been destroyed while the request ran; touching binding
                        // then would throw.
                        if (_binding == null) return@runOnUiThread
                        updateCountryUi()
                        android.widget.Toast.makeText(
                            requireContext(), "Исходная сеть: $ip ($country)", android.widget.Toast.LENGTH_SHORT
                        ).show()
                        binding.btnRefreshIp.isEnabled = true
                    }
                } catch (_: Exception) {
                    activity?.runOnUiThread {
                        if (_binding == null) return@runOnUiThread
                        binding.settingsDetectedCountry.text = "Не удалось определить IP"
                        binding.btnRefreshIp.isEnabled = true
                    }
                }
            }
        }

        binding.btnAddDomain.setOnClickListener { showAddDomainDialog() }
        binding.btnResetWhitelist.setOnClickListener {
            // The confirmation wording depends on whether the current mode treats the user as
            // Russian.
            AlertDialog.Builder(requireContext())
                .setTitle("Сбросить белый список")
                .setMessage(if (RoutePolicy.isRussianUser()) "Вернуть белый список по умолчанию?" else "Очистить белый список?")
                .setPositiveButton("Да") { _, _ -> RoutePolicy.resetWhitelist(); updateWhitelistUi() }
                .setNegativeButton("Нет", null)
                .show()
        }

        // System settings and document links
        binding.btnBatterySettings.setOnClickListener {
            openSystemSettings(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        }
        binding.btnVpnSettings.setOnClickListener {
            openSystemSettings(android.provider.Settings.ACTION_VPN_SETTINGS)
        }
        binding.btnPrivacyPolicy.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)))
        }
        binding.btnTerms.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_URL)))
        }
        binding.btnAccountDeletion.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ACCOUNT_DELETION_URL)))
        }
    }

    /**
     * Reads the auto-detected country and the effective mode from RoutePolicy, then dims the two
     * override buttons that are not active to half opacity.
     */
    private fun updateCountryUi() {
        val detected = RoutePolicy.userCountry ?: "неизвестно"
        binding.settingsDetectedCountry.text = "Автоопределено: $detected"
        val modeLabel = if (RoutePolicy.isRussianUser()) "Россия" else "Не Россия"
        binding.settingsEffectiveMode.text = "Текущий режим: $modeLabel"

        // Highlight active button
        val activeAlpha = 1.0f
        val inactiveAlpha = 0.5f
        binding.btnCountryAuto.alpha = if (RoutePolicy.userCountryOverride == UserCountryOverride.AUTO) activeAlpha else inactiveAlpha
        binding.btnCountryRu.alpha = if (RoutePolicy.userCountryOverride == UserCountryOverride.RU) activeAlpha else inactiveAlpha
        binding.btnCountryNonRu.alpha = if (RoutePolicy.userCountryOverride == UserCountryOverride.NON_RU) activeAlpha else inactiveAlpha
    }

    /**
     * Rebuilds the region card from scratch, and is called after every snapshot, selection change
     * and fetch result. Region data comes from the fetched options if any, otherwise from the
     * route pool, and the stored selection picks the checked button.
     */
    private fun updateRegionUi() {
        val profile = currentProfile()
        val routePool = profile?.routePool
        // Profiles without a route pool have no region choice, so the whole card is hidden.
        if (profile == null || routePool == null) {
            binding.regionRoutingCard.visibility = View.GONE
            return
        }
        binding.regionRoutingCard.visibility = View.VISIBLE
        // The loading message appears only while no options are known at all; cached options are
        // shown even during a refresh.
        if (remoteRegionOptions.isEmpty() && regionOptionsLoading) {
            binding.settingsRegionHint.text = "Загрузка доступных стран…"
            binding.regionToggleScroll.visibility = View.GONE
            return
        }
        binding.regionToggleScroll.visibility = View.VISIBLE

        val regions = remoteRegionOptions.ifEmpty {
            routePool.regions.map { MobileRegionOption(it.id, it.name) }
        }
        val selected = VpnRegionPreferences.selected(requireContext(), profile)
        // If the route pool's default id is not in the list, the first region is used; with no
        // regions at all, the hint shows the raw default id.
        val defaultRegion = regions.firstOrNull { it.id == routePool.defaultRegionId } ?: regions.firstOrNull()
        val hint = when (selected) {
            VpnRegionPreferences.AUTO -> {
                val first = defaultRegion?.name ?: routePool.defaultRegionId
                "Авто: сначала $first, при недоступности — другая страна."
            }
            else -> {
                // A stored id that is absent from the current list is shown as the raw id.
                val selectedName = regions.find { it.id == selected }?.name ?: selected
                "Выбрана страна: $selectedName."
            }
        }
        binding.settingsRegionHint.text = hint

        // Rebuild toggle buttons
        updatingRegionUi = true
        binding.regionToggleGroup.removeAllViews()
        regionButtonIds.clear()

        // The auto button comes first, so it sits at the left of the scroll row.
        addRegionButton("Авто", VpnRegionPreferences.AUTO, profile)
        regions.forEach { region ->
            addRegionButton(region.name, region.id, profile)
        }

        // Checks the button whose region matches the stored selection; for example, a stored id
        // with no button falls back to the auto button.
        val checkId = regionButtonIds.entries
            .firstOrNull { it.value == selected }
            ?.key
            ?: regionButtonIds.entries.firstOrNull { it.value == VpnRegionPreferences.AUTO }?.key
        if (checkId != null) {
            binding.regionToggleGroup.check(checkId)
            // The scroll is posted so button positions are laid out first; the identity check
            // skips it if the view was recreated in between.
            val activeBinding = _binding
            if (activeBinding != null) {
                activeBinding.regionToggleScroll.post {
                    val currentBinding = _binding ?: return@post
                    if (currentBinding !== activeBinding) return@post
                    val activeButton = currentBinding.regionToggleGroup.findViewById<View>(checkId) ?: return@post
                    // Keeps a 12dp gap before the active button: at density 2.0 the margin is 24
                    // px, so a button at left 10 scrolls to 0 after clamping.
                    val marginPx = (12f * resources.displayMetrics.density).toInt()
                    val targetX = (activeButton.left - marginPx).coerceAtLeast(0)
                    currentBinding.regionToggleScroll.smoothScrollTo(targetX, 0)
                }
            }
        }
        updatingRegionUi = false
    }

    /**
     * Creates one checkable outlined button and records its generated id in regionButtonIds before
     * adding it to the toggle group.
     */
    private fun addRegionButton(
        label: String,
        regionId: String,
        profile: ImportedConnectionProfile
    ) {
        val btn = com.google.android.material.button.MaterialButton(
            requireContext(), null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle
        ).apply {
            id = View.generateViewId()
            text = label
            textSize = 12f
            isCheckable = true
            // Keep labels on a single line.
            isSingleLine = true
            setOnClickListener {
                if (updatingRegionUi) return@setOnClickListener
                val currentSelection = VpnRegionPreferences.selected(requireContext(), profile)
                // Clicking the already selected region does nothing; a change is saved and
                // redrawn, and a reconnect is requested only when the tunnel is up.
                if (currentSelection != regionId) {
                    VpnRegionPreferences.setSelected(requireContext(), profile, regionId)
                    updateRegionUi()
                    if (AllaLiaVpnService.isTunnelActive()) {
                        AllaLiaVpnService.requestReconnect(requireContext())
                    }
                }
            }
        }
        regionButtonIds[btn.id] = regionId
        binding.regionToggleGroup.addView(btn)
    }

    /**
     * Fetches region options for the current profile on a worker thread and applies them on the UI
     * thread. It returns early when a fetch is running, when no profile parses, or when the
     * profile has no route pool.
     */
    private fun refreshRemoteRegionOptions() {
        if (regionOptionsLoading) return
        val profile = currentProfile() ?: return
        if (profile.routePool == null) return
        // Taken before the thread starts, because the worker must not depend on the fragment being
        // attached.
        val appContext = requireContext().applicationContext
        regionOptionsLoading = true
        kotlin.concurrent.thread {
            val remote = MobileResilienceProfileResolver.remoteRegionOptions(appContext, profile)
            activity?.runOnUiThread {
                // Cleared before the binding check so a later call can start a new fetch even if
                // this view is gone.
                regionOptionsLoading = false
                if (_binding == null) return@runOnUiThread
                if (remote.isNotEmpty()) {
                    remoteRegionOptions = remote
                    val selected = VpnRegionPreferences.selected(requireContext(), profile)
                    // If the stored region is no longer offered, the selection is reset to auto
                    // and logged before the redraw; an empty result leaves the old options and
                    // only redraws.
                    if (selected != VpnRegionPreferences.AUTO && remote.none { it.id == selected }) {
                        VpnRegionPreferences.setSelected(requireContext(), profile, VpnRegionPreferences.AUTO)
                        MobileDiagnosticLog.warn("vpn_region_removed region=$selected falling_back=auto")
                    } else {
                        updateRegionUi()
                        return@runOnUiThread
                    }
                }
                updateRegionUi()
            }
        }
    }

    /**
     * Reads the stored record on every call; returns null when nothing is stored or when parsing
     * the connection code throws.
     */
    private fun currentProfile(): ImportedConnectionProfile? {
        val store = PersistedProfileStore(
            SecureProfilePreferences.open(requireContext().applicationContext)
        )
        val record = store.read() ?: return null
        return runCatching { ConnectionCodeParser.parseAndroidProfile(record.connectionCode) }.getOrNull()
    }

    /**
     * Clears and refills the list view from RoutePolicy's active whitelist in sorted order. Each
     * row's delete control removes its domain and rebuilds the whole list.
     */
    private fun updateWhitelistUi() {
        val whitelist = RoutePolicy.activeWhitelist
        binding.whitelistContainer.removeAllViews()
        // The title depends on isRussianUser(), which is why country changes also call this
        // method.
        binding.whitelistTitle.text = if (RoutePolicy.isRussianUser())
            "Белый список (РФ)" else "Белый список (не РФ)"
        if (whitelist.isEmpty()) {
            val empty = TextView(requireContext()).apply {
                text = "Список пуст"
                setTextColor(0xFF888888.toInt())
                textSize = 13f
            }
            binding.whitelistContainer.addView(empty)
        } else {
            whitelist.sorted().forEach { domain ->
                val row = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, 4, 0, 4)
                }
                val label = TextView(requireContext()).apply {
                    text = domain
                    textSize = 13f
                    setTextColor(0xFFE0E0E0.toInt())
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                val deleteBtn = TextView(requireContext()).apply {
                    text = "×"
                    textSize = 16f
                    setTextColor(0xFFFF5555.toInt())
                    setPadding(16, 0, 8, 0)
                    setOnClickListener {
                        RoutePolicy.removeFromWhitelist(domain)
                        updateWhitelistUi()
                    }
                }
                row.addView(label)
                row.addView(deleteBtn)
                binding.whitelistContainer.addView(row)
            }
        }
    }

    /**
     * Input is trimmed and empty text is ignored; any other text goes to RoutePolicy unchanged and
     * the list is redrawn.
     */
    private fun showAddDomainDialog() {
        val input = EditText(requireContext()).apply {
            hint = "example.com"
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Добавить домен")
            .setMessage("Трафик к этому домену пойдет напрямую, без VPN")
            .setView(input)
            .setPositiveButton("Добавить") { _, _ ->
                val domain = input.text.toString().trim()
                if (domain.isNotEmpty()) {
                    RoutePolicy.addToWhitelist(domain)
                    updateWhitelistUi()
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * If the requested settings screen cannot be opened, this app's details screen is opened
     * instead; a failure there is not caught.
     */
    private fun openSystemSettings(action: String) {
        try {
            startActivity(Intent(action))
        } catch (_: Throwable) {
            startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${requireContext().packageName}")
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so posted callbacks and worker threads can detect that the view is gone.
        _binding = null
    }

    companion object {
        /**
         * Each of these pages is opened with an ACTION_VIEW intent from its button in
         * onViewCreated.
         */
        private const val PRIVACY_URL = "https://service.example/privacy.html"
        private const val TERMS_URL = "https://service.example/terms.html"
        private const val ACCOUNT_DELETION_URL = "https://service.example/account-deletion.html"
    }
}
