/*
 * Enumerates the three transports a device capability can run over.
 */
package com.gizwits.smart.sdk.core.capacity

enum class CapacityTypes {
    BLE,
    LAN,
    MQTT;
}
