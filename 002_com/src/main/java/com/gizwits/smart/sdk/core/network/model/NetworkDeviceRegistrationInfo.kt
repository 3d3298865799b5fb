/*
 * Converts a parsed registration profile into the data-layer DeviceRegistrationInfo, replacing
 * each null field with an empty string.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo

fun NetworkDeviceRegistrationInfoProfile.asDeviceRegistrationInfo() = DeviceRegistrationInfo(
    productKey = this.productKey ?: "",
    mac = this.mac ?: "",
    did = this.did ?: "",
    randomCode = this.randomCode ?: ""
)
