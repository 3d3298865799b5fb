/*
 * Attaches one Bluetooth handler per device, created on first access and kept in the device's
 * attributes, and reads a V2 reset request.
 */
package com.gizwits.smart.sdk.bluetooth

import androidx.annotation.Keep

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.capacity.BleCapability

// Joined from 006's GizBleDeviceHandler.kt (a file of helpers; the build takes 007's class of that name).

@get:Keep
val GizDevice.bleCapability: BleCapability
    get() {
        (this as GizDeviceImpl).run {
            if (get(DeviceAttribute.BleCapacity) == null) {
                // Rechecked under one lock shared by all devices, so concurrent first callers
                // create only one handler.
                synchronized(DeviceAttribute.BleCapacity) {
                    if (get(DeviceAttribute.BleCapacity) == null) {
                        set(DeviceAttribute.BleCapacity, GizBleDeviceHandler(this))
                    }
                }
            }
            return get(DeviceAttribute.BleCapacity) as GizBleDeviceHandler
        }
    }

/**
 * Null when the command has fewer than nine bytes; otherwise true only when byte 8 equals 1.
 */
internal fun parseBleV2ResetRequested(command: ByteArray): Boolean? =
    command.getOrNull(8)?.let { it.toInt() == 1 }
