/*
 * Records one Wi-Fi activator event with a message and a Unix timestamp in seconds, taken at
 * creation unless given.
 */
package com.gizwits.smart.sdk.log

import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent

internal data class GizConfigLog (
        val name: GizWiFiActivatorEvent,
        var message: String,
        var timestamp: Int = getTimestamp()
) {
    /**
     * The event is turned into text by GizWiFiActivatorEvent.stringFrom, while the timestamp stays
     * an Int.
     */
    fun toDictionary(): Map<String, Any> {
        return mapOf(
                "name" to GizWiFiActivatorEvent.stringFrom(name),
                "message" to message,
                "timestamp" to timestamp
        )
    }
}
