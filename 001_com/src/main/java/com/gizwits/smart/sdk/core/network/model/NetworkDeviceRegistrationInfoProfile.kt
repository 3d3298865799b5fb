/*
 * Maps the network registration profile onto the core DeviceRegistrationInfo model, so callers
 * never receive null fields.
 */
@file:JvmName("NetworkDeviceRegistrationInfoProfileKt")

package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.core.identity.DeviceMac

fun NetworkDeviceRegistrationInfoProfile.asDeviceRegistrationInfo(): DeviceRegistrationInfo {
    return DeviceRegistrationInfo(
        productKey = productKey?:"",
        mac = DeviceMac.canonicalize(mac ?:""),
        did = did?:"",
        randomCode = randomCode?:"",
    )
}
