package com.allalia.mobile.app

/**
 * [UdpConnection] for a single flow: payloads are sent through [association] under [flowId]
 * to [targetHost]:[targetPort], and responses for the flow are delivered to [onResponse].
 */
class NativeUdpConnection(
    private val association: NativeUdpAssociation,
    private val flowId: String,
    private val targetHost: String,
    private val targetPort: Int,
    private val hopMode: String?,
    private val onResponse: (ByteArray) -> Unit,
) : UdpConnection {

    /**
     * Registers onResponse under flowId on the shared association, so responses for this flow
     * reach it after start.
     */
    override fun start() {
        association.register(flowId, onResponse)
    }

    /**
     * hopMode may be null; it is passed unchanged with every payload, alongside the fixed flow
     * target.
     */
    override fun send(payload: ByteArray) {
        association.send(flowId, targetHost, targetPort, hopMode, payload)
    }

    override fun close() {
        association.unregister(flowId)
    }
}
