/*
 * Each device gets one GizLanBaseDeviceHandler, created on first use and cached under the
 * LanCapacity attribute so that later calls reuse it. The public property and the internal
 * lanModule helper follow the same double-checked locking path, and lanModule also runs a block on
 * the handler before returning it.
 */
package com.gizwits.smart.sdk.lan

import androidx.annotation.Keep
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.capacity.LanCapability

/**
 * 获取局域网设备能力
 */
@get:Keep
val GizDevice.lanCapability: LanCapability
    get() {
        // The cast throws ClassCastException for any GizDevice that is not a GizDeviceImpl.
        val device = this as GizDeviceImpl
        if (device[DeviceAttribute.LanCapacity] == null) {
            // The lock is the shared LanCapacity key, so handler creation is serialized across all
            // devices, not per device.
            synchronized(DeviceAttribute.LanCapacity) {
                if (device[DeviceAttribute.LanCapacity] == null) {
                    device[DeviceAttribute.LanCapacity] = GizLanBaseDeviceHandler(device)
                }
            }
        }
        return device[DeviceAttribute.LanCapacity] as GizLanBaseDeviceHandler
    }

internal inline fun GizDeviceImpl.lanModule(block: GizLanBaseDeviceHandler.() -> Unit = {}): GizLanBaseDeviceHandler {
    if (this[DeviceAttribute.LanCapacity] == null) {
        synchronized(DeviceAttribute.LanCapacity) {
            if (this[DeviceAttribute.LanCapacity] == null) {
                this[DeviceAttribute.LanCapacity] = GizLanBaseDeviceHandler(this)
            }
        }
    }
    // With the default empty block, this returns the cached handler unchanged.
    return (this[DeviceAttribute.LanCapacity] as GizLanBaseDeviceHandler).apply {
        block()
    }
}
