package com.allalia.mobile.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.allalia.mobile.R
import com.allalia.mobile.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private val viewModel: MainViewModel by viewModels {
        MainViewModelFactory(SecureProfilePreferences.open(applicationContext))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // After a recreation the fragment manager has already restored the shown fragment.
        if (savedInstanceState == null) {
            show(VpnFragment())
            importIncomingCode(intent)
        }

        // Reselecting the current tab does not reach this listener, so the shown fragment is kept.
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_vpn -> show(VpnFragment())
                R.id.nav_import -> show(ImportFragment())
                R.id.nav_settings -> show(SettingsFragment())
                else -> return@setOnItemSelectedListener false
            }
            true
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        importIncomingCode(intent)
    }

    /** A code from a deep link or shared text is imported as if it had been typed. */
    private fun importIncomingCode(intent: Intent?) {
        val incoming = IncomingConnectionCodeResolver.resolve(intent) ?: return
        viewModel.importConnectionCode(incoming.code)
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }
}
