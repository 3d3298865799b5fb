/*
 * Subscribes to the service's online-event flow and hands every event to an OnlineStatusCollector
 * bound to this device. It suspends for as long as that flow keeps emitting.
 */
package com.gizwits.smart.sdk.mqtt

/**
 * Launcher for subscribing to device online events from the MQTT service.
 *
 * Delegates each emission to [OnlineStatusCollector] which matches by MAC
 * and updates the module profile stream.
 */
internal class OnlineEventLauncher(
    private val handler: GizMqttBaseDeviceHandler,
    private val productKey: String,
    private val did: String,
    private val mac: String,
) {
    suspend fun run() {
        // Requires mqttService to be set already, which MqttSetupBlock does before launching this.
        // A null here throws.
        handler.mqttService!!
            .subscribeOnlineEmit()
            .collect(OnlineStatusCollector(productKey, did, mac, handler))
    }
}
