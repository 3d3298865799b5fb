/*
 * Applies one connection-state event to the handler. It records the new flag in the connect stream
 * and reacts only when the flag differs from the one recorded before. A change to connected calls
 * connectAsync again if keepConnect is set. A change to disconnected cancels subscribeJob and
 * clears the module-login stream.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.log.GizLog

/**
 * Handles a single MQTT connection state change event.
 *
 * Logs the state transition and takes action on meaningful changes:
 * - **Reconnection** — re-subscribes device topics if keepConnect is set
 * - **Disconnection** — cancels any active subscribe job and sets login state to false
 */
internal class ConnectionStateChange(
    private val handler: GizMqttBaseDeviceHandler,
    private val productKey: String,
    private val did: String,
    private val mac: String,
    private val currentClientID: String,
) {
    fun run(isConnected: Boolean) {
        // Read before the stream is overwritten below, because the comparison needs the old value.
        val previousState = handler.isConnectToModuleStream.value
        GizLog.logger.i(
            "[MQTT][$productKey/$did/$mac] Connection state changed: " +
                "$previousState -> $isConnected (clientID=$currentClientID)",
        )
        handler.isConnectToModuleStream.value = isConnected
        // Repeated events with the same value, for example true then true, only update the stream
        // and log. They never reconnect or cancel.
        if (previousState != isConnected) {
            // Handle reconnection - re-subscribe device topics
            if (isConnected && handler.keepConnect) {
                GizLog.logger.i(
                    "[MQTT][$productKey/$did/$mac] MQTT reconnected, " +
                        "triggering device topic re-subscribe",
                )
                handler.connectAsync()
            }
            if (!isConnected) {
                GizLog.logger.w(
                    "[MQTT][$productKey/$did/$mac] MQTT disconnected, " +
                        "cancelling subscribe job",
                )
                handler.subscribeJob?.cancel()
                handler.isModuleLoginStream.value = false
            }
        }
    }
}
