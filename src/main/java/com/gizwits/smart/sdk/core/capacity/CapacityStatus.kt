/*
 * Connection state of a capability, from offline to controllable, with fixed integer codes 0 to 2.
 */
package com.gizwits.smart.sdk.core.capacity

enum class CapacityStatus {
    OFFLINE,
    ONLINE,
    ONLINE_CONTROLLABLE;

    fun toInt(): Int {
        return when (this) {
            OFFLINE -> 0
            ONLINE -> 1
            ONLINE_CONTROLLABLE -> 2
        }
    }
}
