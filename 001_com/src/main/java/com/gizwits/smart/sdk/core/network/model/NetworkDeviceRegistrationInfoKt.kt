/*
 * Maps the network registration model onto the data-layer DeviceRegistrationInfo by copying all
 * four fields one to one, with no checks or conversion.
 */
@file:JvmName("NetworkDeviceRegistrationInfoKt")

package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo

internal fun NetworkDeviceRegistrationInfo.asDeviceRegistrationInfo() : DeviceRegistrationInfo {
    return DeviceRegistrationInfo(
        productKey  = productKey,
        mac         = mac,
        deviceId    = deviceId,
        randomCode  = randomCode
    )
}
