/*
 * Keeps the latest tunnel status for direct reads and mirrors it to LiveData for observers;
 * publish is the only writer.
 */
package com.allalia.mobile.app

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object TunnelStatusBus {
    private val initialStatus =
        TunnelServiceStatus(TunnelServiceState.Idle, "VPN отключён.")

    /**
     * Volatile so that current() sees the newest value without taking the publish lock.
     */
    @Volatile
    private var latestStatus = initialStatus
    private val mutableStatus = MutableLiveData(initialStatus)

    val status: LiveData<TunnelServiceStatus> = mutableStatus

    fun current(): TunnelServiceStatus = latestStatus

    @Synchronized
    fun publish(status: TunnelServiceStatus) {
        val previous = latestStatus
        latestStatus =
            if (
                status.state == TunnelServiceState.Running &&
                previous.state == TunnelServiceState.Running
            ) {
                status.copy(
                    clientIp = status.clientIp ?: previous.clientIp,
                    clientCountry = status.clientCountry ?: previous.clientCountry,
                    entryTarget = status.entryTarget ?: previous.entryTarget,
                    exitTarget = status.exitTarget ?: previous.exitTarget
                )
            } else {
                status
            }
        // postValue hands the value to the main thread, so observers can lag behind current() and
        // may see only the last of several rapid updates.
        mutableStatus.postValue(latestStatus)
    }
}
