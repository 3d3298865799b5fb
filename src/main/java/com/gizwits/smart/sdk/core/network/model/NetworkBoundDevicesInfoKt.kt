/*
 * Copies the failed and successful device ID lists unchanged into the data-layer BoundDevicesInfo.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.BoundDevicesInfo

fun NetworkBoundDevicesInfo.asBoundDevicesInfo() : BoundDevicesInfo {
    return BoundDevicesInfo(
        failedDeviceIds = failedDeviceIds,
        successfulDeviceIds = successfulDeviceIds
    )
}
