/*
 * Labels for the three capability kinds; no behavior is attached.
 */
package com.gizwits.smart.sdk.core.capacity

enum class CapacityTypes{
    BLE,
    LAN,
    MQTT
}
