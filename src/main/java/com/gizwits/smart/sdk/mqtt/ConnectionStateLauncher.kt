/*
 * Drives connection-state tracking for one device. It first seeds the connect stream from the
 * service's current state. It then feeds each later state from subscribeConnectionState into a new
 * ConnectionStateChange.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/**
 * Launcher for subscribing to MQTT connection state and processing state changes.
 *
 * First emits the current connection state to the stream, then subscribes to
 * future changes via [ConnectionStateChange].
 */
internal class ConnectionStateLauncher(
    private val handler: GizMqttBaseDeviceHandler,
    private val productKey: String,
    private val did: String,
    private val mac: String,
    private val currentClientID: String,
) {
    suspend fun run() {
        // Emit current state immediately before subscribing to future changes.
        val initialState = handler.mqttService!!.connectionState
        // Seeding first means the first subscribed event is compared against the real state, not
        // whatever the stream held before. For example, seeding true and then receiving true
        // triggers no reconnect.
        handler.isConnectToModuleStream.value = initialState
        GizLog.logger.i(
            "[MQTT][$productKey/$did/$mac] Initial connection state: $initialState " +
                "(clientID=$currentClientID)",
        )
        // A connect made before the service and topics were set subscribes now: a service that is
        // already connected brings no change below.
        if (initialState && handler.keepConnect) {
            handler.connectAsync()
        }

        handler.mqttService!!
            .subscribeConnectionState()
            .onEach {
                ConnectionStateChange(handler, productKey, did, mac, currentClientID).run(it)
            }.collect()
    }
}
