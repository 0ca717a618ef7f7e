package com.allalia.mobile.app

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.allalia.mobile.ClientTopLevelState
import com.allalia.mobile.MobileClientSnapshot
import com.allalia.mobile.MobileClientStore
import com.allalia.mobile.PersistedProfileStore

/**
 * Shared by the three screens of MainActivity. Every call runs on the main thread and sets
 * snapshot synchronously, so a caller can read the new snapshot right after the call.
 */
class MainViewModel(preferences: SharedPreferences) : ViewModel() {
    private val store = MobileClientStore(PersistedProfileStore(preferences))
    private val mutableSnapshot = MutableLiveData(store.restorePersistedProfile())

    val snapshot: LiveData<MobileClientSnapshot> = mutableSnapshot

    /**
     * The bus status last fed to the store, compared by identity: every publish is a new object,
     * so a status is applied once however often syncTunnelState() and the observer see it.
     */
    private var appliedStatus: TunnelServiceStatus? = null
    private val statusObserver = Observer<TunnelServiceStatus> { applyTunnelStatus(it) }

    init {
        // Observed for the model's whole lifetime, not a screen's; delivers the current status at once.
        TunnelStatusBus.status.observeForever(statusObserver)
    }

    fun importConnectionCode(code: String) {
        mutableSnapshot.value = store.importConnectionCode(code)
    }

    fun requestConnect() {
        mutableSnapshot.value = store.requestConnect()
    }

    fun requestDisconnect() {
        mutableSnapshot.value = store.requestDisconnect()
    }

    /**
     * Applies the bus's newest status, which current() has before the LiveData delivers it.
     */
    fun syncTunnelState() {
        applyTunnelStatus(TunnelStatusBus.current())
    }

    private fun applyTunnelStatus(status: TunnelServiceStatus) {
        if (status === appliedStatus) return
        appliedStatus = status
        val state = store.snapshot.state
        mutableSnapshot.value = when (status.state) {
            // Idle is the bus's resting status too, so it only ends a tunnel the model shows as up
            // or coming up; it never replaces an import or restore message.
            TunnelServiceState.Idle -> when (state) {
                ClientTopLevelState.Connected,
                ClientTopLevelState.ConnectingEntry,
                ClientTopLevelState.ConnectingExit,
                ClientTopLevelState.Reconnecting,
                -> store.onTunnelServiceStopped(status.message)
                else -> return
            }
            // Starting again after the tunnel was up is the service restarting it: the store's
            // Reconnecting state, with the service's message.
            TunnelServiceState.Starting ->
                if (state == ClientTopLevelState.Connected || state == ClientTopLevelState.Reconnecting) {
                    store.onTunnelServiceStopping(status.message)
                } else {
                    store.onTunnelServiceStarting()
                }
            TunnelServiceState.Running -> store.onTunnelServiceRunning(
                message = status.message,
                clientIp = status.clientIp,
                clientCountry = status.clientCountry,
                entryTarget = status.entryTarget,
                exitTarget = status.exitTarget,
            )
            // The service publishes Stopping only when it stops for good (user stop, revoked
            // permission); no Idle follows it.
            TunnelServiceState.Stopping -> store.onTunnelServiceStopped(status.message)
            TunnelServiceState.Error -> store.onTunnelServiceError(status.message)
        }
    }

    override fun onCleared() {
        TunnelStatusBus.status.removeObserver(statusObserver)
    }
}
