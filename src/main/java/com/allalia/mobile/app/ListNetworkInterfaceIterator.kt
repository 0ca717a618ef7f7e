package com.allalia.mobile.app

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

/**
 * Hands a list of interfaces to libbox, which reads it once through hasNext and next.
 */
class ListNetworkInterfaceIterator(
    interfaces: List<NetworkInterface>,
) : NetworkInterfaceIterator {
    private val iterator = interfaces.iterator()

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): NetworkInterface = iterator.next()
}
