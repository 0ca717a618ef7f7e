/*
 * Shows the VPN connection status and drives connect and disconnect from a single button. The
 * activity-scoped MainViewModel publishes a snapshot, which is observed here and turned by render
 * into labels, button text, colours and panel visibility. A button tap reads the latest snapshot
 * and chooses one of three paths: sync the state, confirm a disconnect, or start a connection.
 * Starting runs in order: notify the view model, ask for notification permission on API 33 and
 * above, get VPN consent through VpnService.prepare, then start AllaLiaVpnService. The view
 * binding exists only between onCreateView and onDestroyView.
 */
package com.allalia.mobile.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.allalia.mobile.ClientTopLevelState
import com.allalia.mobile.MobileClientSnapshot
import com.allalia.mobile.R
import com.allalia.mobile.databinding.FragmentVpnBinding

class VpnFragment : Fragment() {
  /**
   * The view model is shared with the host activity; the factory builds it from preferences opened
   * on the application context.
   */
  private val viewModel: MainViewModel by activityViewModels {
    MainViewModelFactory(SecureProfilePreferences.open(requireContext().applicationContext))
  }

  private var _binding: FragmentVpnBinding? = null
  /**
   * This non-null accessor works only while the view exists; reading it after onDestroyView throws
   * a NullPointerException.
   */
  private val binding get() = _binding!!

  /**
   * Result launchers have to be registered before the fragment is started, which is why they are
   * field initializers.
   */
  private val vpnPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
    if (result.resultCode == android.app.Activity.RESULT_OK) {
      // The service starts only when the user grants VPN consent. On a refusal nothing is started,
      // even though the view model was already told to connect.
      AllaLiaVpnService.start(requireContext(), "vpn_permission_result")
    }
  }

  /**
   * The grant result is ignored, so the VPN flow goes on whether or not notifications were
   * allowed.
   */
  private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
    requestVpnStartAfterNotificationPermission()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    _binding = FragmentVpnBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding.connectButton.setOnClickListener {
      // This reads the current value directly, and it is null until the first snapshot is
      // published.
      val snapshot = viewModel.snapshot.value
      MobileDiagnosticLog.info("vpn_connect_button_tapped state=${snapshot?.state ?: "missing"} active=${AllaLiaVpnService.isTunnelActive()}")
      when {
        snapshot == null -> {
          // With no snapshot, the tap only asks for a sync, so the user has to tap again once the
          // state arrives.
          viewModel.syncTunnelState()
          MobileDiagnosticLog.warn("vpn_connect_button_waiting_for_state")
        }
        // A live tunnel takes priority over the snapshot, so a tap disconnects even when the
        // snapshot still reports a disconnected state.
        AllaLiaVpnService.isTunnelActive() -> confirmVpnDisconnect()
        snapshot.state == ClientTopLevelState.Connected ||
          snapshot.state == ClientTopLevelState.ConnectingEntry ||
          snapshot.state == ClientTopLevelState.ConnectingExit ||
          snapshot.state == ClientTopLevelState.Reconnecting -> confirmVpnDisconnect()
        else -> requestVpnStart()
      }
    }

    // Binding the observer to viewLifecycleOwner stops render from touching the binding after the
    // view is destroyed.
    viewModel.snapshot.observe(viewLifecycleOwner) { snapshot ->
      render(snapshot)
    }
    // The sync is requested after the observer is attached, so the resulting update gets rendered.
    viewModel.syncTunnelState()
  }

  private fun confirmVpnDisconnect() {
    MobileDiagnosticLog.info("vpn_disconnect_button_tapped confirmation=shown")
    AlertDialog.Builder(requireContext())
      .setTitle(R.string.disconnect_confirm_title)
      .setMessage(R.string.disconnect_confirm_message)
      .setNegativeButton(R.string.cancel) { _, _ ->
        MobileDiagnosticLog.info("vpn_disconnect_confirmation result=cancelled")
      }
      .setPositiveButton(R.string.disconnect) { _, _ ->
        MobileDiagnosticLog.info("vpn_disconnect_confirmation result=confirmed")
        // Both the view model and the service are told to stop, so the displayed state and the
        // tunnel stay in step.
        viewModel.requestDisconnect()
        AllaLiaVpnService.stop(requireContext(), "vpn_screen_confirmed_disconnect")
      }
      .show()
  }

  private fun requestVpnStart() {
    val snapshot = viewModel.snapshot.value
    // Without an imported profile only the view model is notified; the VPN service is not started.
    if (snapshot?.state == ClientTopLevelState.ImportRequired || snapshot?.profileId == "import-required") {
      viewModel.requestConnect()
      return
    }
    // The view model hears about the connect before any permission prompt, so its state can change
    // even if the user then refuses a prompt.
    viewModel.requestConnect()
    // POST_NOTIFICATIONS only became a runtime permission at API 33, so older devices skip this
    // step.
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
      return
    }
    requestVpnStartAfterNotificationPermission()
  }

  private fun requestVpnStartAfterNotificationPermission() {
    // prepare returns null when VPN consent is already held; otherwise it returns an intent for
    // the system consent dialog.
    val intent = VpnService.prepare(requireContext())
    if (intent != null) {
      vpnPermissionLauncher.launch(intent)
    } else {
      AllaLiaVpnService.start(requireContext(), "vpn_screen_connect")
    }
  }

  /**
   * The colour must be in #RRGGBB form; parseColor throws IllegalArgumentException for an unknown
   * string.
   */
  private fun setButtonColor(color: String) {
    binding.connectButton.backgroundTintList =
      ColorStateList.valueOf(Color.parseColor(color))
  }

  /**
   * One branch per state sets the status, the button and the route panels; the expiry line and the
   * last message are then handled the same way for every state.
   */
  private fun render(snap: MobileClientSnapshot) {
    val btn = binding.connectButton
    when (snap.state) {
      ClientTopLevelState.Connected -> {
        binding.statusLabel.text = getString(R.string.status_connected)
        // For example, when Connected has a blank lastMessage, the subtitle shows profileName
        // passed through toCountryRouteDisplayName.
        binding.statusSubtitle.text = snap.lastMessage.ifBlank { snap.profileName.toCountryRouteDisplayName() }
        btn.text = getString(R.string.disconnect)
        btn.isEnabled = true
        setButtonColor("#065F46")
        binding.routeCard.visibility = View.VISIBLE
        binding.probeResult.visibility = if (!snap.clientIp.isNullOrBlank()) View.VISIBLE else View.GONE
        binding.entryTargetValue.text = snap.entryTarget.ifBlank { "-" }
        binding.exitTargetValue.text = snap.exitTarget.ifBlank { "-" }
        binding.entryDot.setBackgroundResource(R.drawable.dot_ready)
        binding.exitDot.setBackgroundResource(R.drawable.dot_ready)
        // A null IP or country is shown as "..." rather than left empty.
        binding.userIpLabel.text = getString(R.string.your_ip, snap.clientIp ?: "...", snap.clientCountry ?: "...")
      }
      ClientTopLevelState.ConnectingEntry,
      ClientTopLevelState.ConnectingExit,
      ClientTopLevelState.Reconnecting -> {
        binding.statusLabel.text = getString(R.string.status_connecting)
        binding.statusSubtitle.text = snap.lastMessage
        btn.text = getString(R.string.cancel)
        btn.isEnabled = true
        setButtonColor("#451A03")
        binding.routeCard.visibility = View.GONE
        binding.probeResult.visibility = View.GONE
      }
      ClientTopLevelState.ImportRequired -> {
        binding.statusLabel.text = getString(R.string.status_disconnected)
        binding.statusSubtitle.text = getString(R.string.no_profile_hint)
        btn.text = getString(R.string.connect)
        // The button is disabled here and in Revoked, so taps cannot reach the click handler while
        // a profile is missing or revoked.
        btn.isEnabled = false
        setButtonColor("#1E2A3A")
        binding.routeCard.visibility = View.GONE
        binding.probeResult.visibility = View.GONE
      }
      ClientTopLevelState.Revoked -> {
        binding.statusLabel.text = getString(R.string.status_revoked)
        binding.statusSubtitle.text = snap.profileAccessMessage
        btn.text = getString(R.string.connect)
        btn.isEnabled = false
        setButtonColor("#7F1D1D")
        binding.routeCard.visibility = View.GONE
        binding.probeResult.visibility = View.GONE
      }
      ClientTopLevelState.Error -> {
        binding.statusLabel.text = getString(R.string.status_error)
        binding.statusSubtitle.text = snap.lastMessage
        btn.text = getString(R.string.retry)
        btn.isEnabled = true
        setButtonColor("#7F1D1D")
        binding.routeCard.visibility = View.GONE
        binding.probeResult.visibility = View.GONE
      }
      else -> {
        binding.statusLabel.text = getString(R.string.status_disconnected)
        binding.statusSubtitle.text = ""
        btn.text = getString(R.string.connect)
        btn.isEnabled = true
        setButtonColor("#1E2A3A")
        binding.routeCard.visibility = View.GONE
        binding.probeResult.visibility = View.GONE
      }
    }
    val expiryMessage = snap.accessExpiryMessage
    // The expiry note is shown in every state except ImportRequired. Expired or soon-to-expire
    // access gets the warning colour and anything else the neutral one.
    if (snap.state != ClientTopLevelState.ImportRequired && !expiryMessage.isNullOrBlank()) {
      binding.keyExpiryValue.text = snap.accessExpiryMessage
      binding.keyExpiryValue.visibility = View.VISIBLE
      binding.keyExpiryValue.setTextColor(
        Color.parseColor(
          if (snap.accessExpired || snap.accessExpiresSoon) "#FDE68A" else "#E5E7EB",
        ),
      )
    } else {
      binding.keyExpiryValue.text = ""
      binding.keyExpiryValue.visibility = View.GONE
    }
    // The last message is blanked for Connected, where the subtitle may already show it, and for
    // ImportRequired.
    binding.lastMessageValue.text = if (snap.state != ClientTopLevelState.Connected && snap.state != ClientTopLevelState.ImportRequired) snap.lastMessage else ""
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Clearing the binding releases the destroyed view hierarchy while the fragment instance
    // itself lives on.
    _binding = null
  }
}
