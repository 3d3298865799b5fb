/*
 * Maps a network registration profile onto the data-layer DeviceRegistrationInfo.
 */
@file:JvmName("NetworkDeviceRegistrationInfoKt")

package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo

fun NetworkDeviceRegistrationInfoProfile.asDeviceRegistrationInfo(): DeviceRegistrationInfo {
    // Arguments are positional, so this order must match DeviceRegistrationInfo's constructor
    // parameters.
    return DeviceRegistrationInfo(
        productKey,
        mac,
        did,
        randomCode
    )
}
