/*
 * Decides whether BLE authentication is skipped during provisioning, and lazily attaches one
 * GizBleDeviceHandler to a device under the BleCapacity attribute before running an optional setup
 * block on it.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.common.DeviceAttribute

/**
 * Returns false only when isV5 is true and isCmb is false.
 */
internal fun shouldSkipBleAuthenticationForProvisioning(
    isV5: Boolean,
    isCmb: Boolean,
): Boolean = !isV5 || isCmb

/**
 * 这里我们创建一个 inline 扩展函数来优化体验, bleModule 代理了不同模块, 同时我们通过 inline late-init 的概念, 将必要信息直接注入到模块之中
 * @return 返回的是真正的模块, 调用者无需再通过 as 进行类型转换.
 */
inline fun GizDeviceImpl.bleModule(block: GizBleDeviceHandler.() -> Unit = {}) =
    (this.let { device ->
        if (device.get(DeviceAttribute.BleCapacity) == null) {
            // Double-checked creation: the lock is on the shared BleCapacity key for every device,
            // and the second null check stops two threads both installing a handler.
            synchronized(DeviceAttribute.BleCapacity) {
                if (device.get(DeviceAttribute.BleCapacity) == null) {
                    device.set(DeviceAttribute.BleCapacity, GizBleDeviceHandler(device))
                }
            }
        }
        device.get(DeviceAttribute.BleCapacity) as GizBleDeviceHandler
    }.apply {
        // The block runs on every call, not only when the handler is first created.
        block.invoke(this)
    })
