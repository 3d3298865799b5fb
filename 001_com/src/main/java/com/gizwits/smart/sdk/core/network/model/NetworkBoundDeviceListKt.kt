/*
 * Converts a network bound-device list into the data-layer BoundDeviceList, keeping one profile
 * per entry in the same order.
 */
@file:JvmName("NetworkBoundDeviceListKt")

package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.BoundDeviceList
import com.gizwits.smart.sdk.core.data.model.BoundDeviceProfile

fun NetworkBoundDeviceList.asBoundDeviceList() = BoundDeviceList(
    boundDeviceList.map {
        // Fields are passed by position, so their order must match the BoundDeviceProfile
        // constructor; null firmware versions become empty strings.
        BoundDeviceProfile(
            it.productName,
            it.productKey,
            it.mac,
            it.name,
            it.remark,
            it.isOnline,
            it.deviceId,
            it.serviceHost,
            it.servicePort,
            it.devicePasscode,
            it.mcuSoftVersion ?: "",
            it.mcuHardVersion ?: "",
            it.wifiHardVersion ?: "",
            it.wifiSoftVersion ?: ""
        )
    }
)
