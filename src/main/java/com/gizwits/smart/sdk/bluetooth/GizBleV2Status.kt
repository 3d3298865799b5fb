/*
 * Holds the three flags decoded from a V2 BLE status byte.
 */
package com.gizwits.smart.sdk.bluetooth

data class GizBleV2Status(
    val configured: Boolean,
    val requiresAuthentication: Boolean,
    val supports5GConfig: Boolean
)
