/*
 * Looks up QingKe config info for the handler's associated device.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.core.network.model.NetworkFetchQingKeConfigInfo

private suspend fun GizBaseDeviceHandler.fetchQingKeConfigResult(deviceUniqueId: String): Result<NetworkFetchQingKeConfigInfo> {
    // The unique ID is sent as the visitor ID and the product key as the product ID.
    return this.openApiDataSource.fetchQingKeConfigInfo(
        visitorId = deviceUniqueId,
        productId = this.associatedDevice.productKey,
        mac = this.associatedDevice.mac,
    )
}
