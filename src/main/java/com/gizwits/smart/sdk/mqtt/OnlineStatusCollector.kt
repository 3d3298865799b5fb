/*
 * Handles device online and offline events, each a MAC paired with a flag. It checks the MAC
 * against this device's and, when the profile exists, pushes a copy carrying the new online flag
 * into the handler's module profile stream.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.core.identity.DeviceMac
import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for online status emissions from MQTT service.
 *
 * Matches incoming emissions by MAC address and updates the device's online state
 * in the module profile stream.
 */
internal class OnlineStatusCollector(
    private val productKey: String,
    private val did: String,
    private val mac: String,
    private val handler: GizMqttBaseDeviceHandler,
) : FlowCollector<Pair<String, Boolean>> {
    override suspend fun emit(value: Pair<String, Boolean>) {
        val (emittedMac, isOnline) = value
        GizLog.logger.i("[MQTT][$productKey/$did/$mac] Online event: mac=$emittedMac, isOnline=$isOnline")
        // Events for other devices are only logged. Matching goes through DeviceMac.matches rather
        // than plain string equality.
        if (DeviceMac.matches(emittedMac, mac)) {
            GizLog.logger.i("[MQTT][$productKey/$did/$mac] Device online status changed to $isOnline")
            val currentProfile = handler.moduleProfileStream.value
            // With no profile yet there is nothing to update, so the event is dropped.
            if (currentProfile != null) {
                // The copy is changed and emitted rather than setting online on the stream's
                // current value directly.
                val updatedProfile = currentProfile.copy()
                updatedProfile.isOnline = isOnline
                handler.moduleProfileStream.tryEmit(updatedProfile)
            }
        }
    }
}
