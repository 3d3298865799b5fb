/*
 * Converts a parsed bound-device response into the data-layer BoundDeviceList, giving one
 * BoundDeviceProfile per network profile; a null list becomes an empty one.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.BoundDeviceList
import com.gizwits.smart.sdk.core.data.model.BoundDeviceProfile

/**
 * ---------------------------------------------------------------------------------------
 * Public Get Bound Devices
 * ---------------------------------------------------------------------------------------
 */
fun NetworkBoundDeviceList.asBoundDeviceList():BoundDeviceList = BoundDeviceList(boundDeviceList =
(boundDeviceList ?: emptyList()).map {
    // productKey fills both of the first two arguments, and onlineStatus counts as online only
    // when it equals 1, so null or 0 give false; the last five arguments are always empty strings.
    BoundDeviceProfile(
        it.productKey,
        it.productKey,
        it.mac,
        it.sno,
        it.name,
        it.remark ?: "",
        (it.onlineStatus ?: 0) == 1,
        it.deviceId ?: "",
        it.mqttInfo?.clusterAddress ?: "",
        it.mqttInfo?.clusterMqttPort ?: 0,
        "",
        "",
        "",
        "",
        "",
    )
}
)
