/*
 * Lets the user get a connection code into the app by pasting it, typing it or scanning a QR code,
 * and imports it through the activity-scoped MainViewModel. Pasted, scanned and intent-delivered
 * text all pass through IncomingConnectionCodeResolver.extractConnectionCode, so only a validated
 * code reaches the input field or the import. The snapshot LiveData drives what the screen shows:
 * the profile card, the import button label, the status text and the initial input value. Other
 * buttons open external web pages, or a prefilled support email that falls back to a web contact
 * page.
 */
package com.allalia.mobile.app

import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.allalia.mobile.ClientTopLevelState
import com.allalia.mobile.R
import com.allalia.mobile.databinding.FragmentImportBinding

class ImportFragment : Fragment() {
    private var _binding: FragmentImportBinding? = null
    /**
     * checkNotNull throws IllegalStateException if this is read before onCreateView or after
     * onDestroyView.
     */
    private val binding: FragmentImportBinding
        get() = checkNotNull(_binding)

    /**
     * activityViewModels shares one MainViewModel with the host activity and sibling fragments;
     * the factory reads requireContext, so the first access must happen while the fragment is
     * attached.
     */
    private val viewModel: MainViewModel by activityViewModels {
        MainViewModelFactory(SecureProfilePreferences.open(requireContext().applicationContext))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentImportBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.getKeyButton.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(GET_KEY_URL)))
        }

        binding.openAccountButton.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ACCOUNT_URL)))
        }

        binding.scanQrButton.setOnClickListener {
            openQrScanner()
        }

        binding.supportButton.setOnClickListener {
            openSupport()
        }

        binding.pasteNewKeyButton.setOnClickListener {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // A null or invalid clip yields null from the resolver, and orEmpty turns it into "",
            // so the blank check below covers an empty clipboard and non-code text alike.
            val code = IncomingConnectionCodeResolver.extractConnectionCode(
                clipboard.primaryClip?.getItemAt(0)?.coerceToText(requireContext())?.toString()
            ).orEmpty()

            if (code.isBlank()) {
                Toast.makeText(requireContext(), getString(R.string.clipboard_has_no_key), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            binding.connectionCodeInput.setText(code)
            // Moves the cursor to the end of the inserted code.
            binding.connectionCodeInput.setSelection(code.length)
        }

        binding.importButton.setOnClickListener {
            // A blank input is trimmed to "" and nothing happens.
            val code = binding.connectionCodeInput.text.toString().trim()
            if (code.isNotEmpty()) {
                importCode(code)
            }
        }

        viewModel.snapshot.observe(viewLifecycleOwner) { snapshot ->
            val profileImported = snapshot.state != ClientTopLevelState.ImportRequired
            // A profile counts as imported in every state except ImportRequired, including Error.
            binding.profileCard.visibility = if (profileImported) View.VISIBLE else View.GONE
            binding.importButton.setText(if (profileImported) R.string.replace_key else R.string.import_profile)
            binding.profileNameValue.text = snapshot.profileName
                .toCountryRouteDisplayName()
                .ifBlank { "-" }
            binding.profileIdValue.text = snapshot.profileId.ifBlank { "-" }
            binding.importStatusValue.text = snapshot.lastMessage
            // Fills the input from the stored code only while the field is empty, so a later
            // snapshot never overwrites text the user is typing.
            if (snapshot.connectionCode.isNotBlank() && binding.connectionCodeInput.text.isNullOrBlank()) {
                binding.connectionCodeInput.setText(snapshot.connectionCode)
            }
        }
    }

    /**
     * Treats the import as successful when the snapshot read right after importConnectionCode is
     * not in Error and its profileId differs from the one read before the call; only then are the
     * input and the toast updated.
     */
    private fun importCode(code: String) {
        val previousProfileId = viewModel.snapshot.value?.profileId
        viewModel.importConnectionCode(code)
        val snapshot = viewModel.snapshot.value
        if (snapshot != null && snapshot.state != ClientTopLevelState.Error && snapshot.profileId != previousProfileId) {
            binding.connectionCodeInput.setText(snapshot.connectionCode)
            Toast.makeText(requireContext(), getString(R.string.key_saved), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment reaches STARTED.
     */
    private val qrScanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != android.app.Activity.RESULT_OK) {
            return@registerForActivityResult
        }

        // A missing intent or one without a valid code gives "", which leads to the not-found
        // toast.
        val code = extractQrPayload(result.data).orEmpty()

        if (code.isNotBlank()) {
            binding.connectionCodeInput.setText(code)
            binding.connectionCodeInput.setSelection(code.length)
            importCode(code)
        } else {
            Toast.makeText(requireContext(), getString(R.string.qr_code_not_found), Toast.LENGTH_SHORT).show()
        }
    }

    private fun openQrScanner() {
        qrScanLauncher.launch(Intent(requireContext(), QrScannerActivity::class.java))
    }

    private fun extractQrPayload(data: Intent?): String? {
        if (data == null) {
            return null
        }

        // All five sources are read before any is checked, and their order is their priority.
        val candidates = listOf(
            data.getStringExtra("SCAN_RESULT"),
            data.getStringExtra("com.google.zxing.client.android.SCAN.SCAN_RESULT"),
            data.getStringExtra(Intent.EXTRA_TEXT),
            data.dataString,
            data.clipData
                ?.takeIf { clipData -> clipData.itemCount > 0 }
                ?.getItemAt(0)
                ?.coerceToText(requireContext())
                ?.toString()
        )

        return candidates.firstNotNullOfOrNull { value ->
            IncomingConnectionCodeResolver.extractConnectionCode(value)
        }
    }

    private fun openSupport() {
        val snapshot = viewModel.snapshot.value
        // The email body carries device, Android version, profile name, profile id and state, each
        // shown as "-" when there is no snapshot or the value is blank.
        val details = buildString {
            appendLine("Здравствуйте. Нужна помощь с AllaLia VPN.")
            appendLine()
            appendLine("Что произошло:")
            appendLine()
            appendLine("Техническая информация:")
            appendLine("Устройство: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("Профиль: ${snapshot?.profileName?.toCountryRouteDisplayName()?.ifBlank { "-" } ?: "-"}")
            appendLine("ID профиля: ${snapshot?.profileId?.ifBlank { "-" } ?: "-"}")
            appendLine("Статус: ${snapshot?.state ?: "-"}")
        }

        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_EMAIL")).apply {
            putExtra(Intent.EXTRA_SUBJECT, "AllaLia Android: поддержка")
            putExtra(Intent.EXTRA_TEXT, details)
        }

        // ACTION_SENDTO with a mailto URI matches only email apps; when none is installed,
        // startActivity throws ActivityNotFoundException and the support web page opens instead.
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL)))
        }
    }

    companion object {
        private const val GET_KEY_URL = "https://provider.example/buy.html?utm_source=android-app&utm_medium=app&utm_campaign=buy-key"
        private const val ACCOUNT_URL = "https://provider.example/account.html"
        private const val SUPPORT_EMAIL = "info@provider.example"
        private const val SUPPORT_URL = "https://provider.example/partners.html#contact"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no views after they are destroyed; any later
        // binding access throws.
        _binding = null
    }
}
