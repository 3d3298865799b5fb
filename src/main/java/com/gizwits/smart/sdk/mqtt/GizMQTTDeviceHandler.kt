/*
 * Lazily creates one GizMqttBaseDeviceHandler per device and keeps it in the device's
 * DeviceAttribute.MqttCapacity slot, so later calls return the stored handler. The public property
 * exposes it as MqttCapability, while mqttModule also runs a block on it.
 */
package com.gizwits.smart.sdk.mqtt

import androidx.annotation.Keep

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.capacity.MqttCapability

val GizDevice.mqttCapability: MqttCapability
    @Keep get() {
        val device = this as GizDeviceImpl
        if (device.get(DeviceAttribute.MqttCapacity) == null) {
            // Locks on the attribute key, which all devices share; the second null check stops two
            // threads that both saw null from each creating a handler.
            synchronized(DeviceAttribute.MqttCapacity) {
                if (device.get(DeviceAttribute.MqttCapacity) == null) {
                    device.set(DeviceAttribute.MqttCapacity, GizMqttBaseDeviceHandler(device))
                }
            }
        }
        return device.get(DeviceAttribute.MqttCapacity) as GizMqttBaseDeviceHandler
    }

/**
 * 模块化硬件设备功能
 */
internal inline fun GizDeviceImpl.mqttModule(block: GizMqttBaseDeviceHandler.() -> Unit = {}): GizMqttBaseDeviceHandler {
    if (this.get(DeviceAttribute.MqttCapacity) == null) {
        synchronized(DeviceAttribute.MqttCapacity) {
            if (this.get(DeviceAttribute.MqttCapacity) == null) {
                this.set(DeviceAttribute.MqttCapacity, GizMqttBaseDeviceHandler(this))
            }
        }
    }
    val handler = this.get(DeviceAttribute.MqttCapacity) as GizMqttBaseDeviceHandler
    // The block runs on every call, not only when the handler is first created.
    handler.block()
    return handler

}
