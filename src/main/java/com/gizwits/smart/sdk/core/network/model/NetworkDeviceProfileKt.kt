/*
 * Converts a network device profile into the data-layer DeviceProfile.
 */
@file:JvmName("NetworkDeviceProfileKt")

package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.DeviceProfile

fun NetworkDeviceProfile.asDeviceProfile(): DeviceProfile {
    // Fields are passed by position, so their order must match DeviceProfile's constructor.
    return DeviceProfile(
        productName,
        productKey,
        mac,
        isOnline,
        deviceId,
        serviceHost,
        servicePort,
        devicePasscode
    )
}
