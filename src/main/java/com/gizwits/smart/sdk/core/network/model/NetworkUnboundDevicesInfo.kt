package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.UnboundDevicesInfo
import com.google.gson.annotations.SerializedName

/**
 * Unbound Devices Info Network Model.
 *
 * HINT: data 修饰符等价于在标准的 Model 类中实现 toString、equals 和 hashCode，可以通过 copy 返回副本
 *
 */
data class NetworkUnboundDevicesInfo(
        @SerializedName("failed")
        val failedDeviceIds: List<String>,

        @SerializedName("success")
        val successfulDeviceIds: List<String>
)

/**
 * Network UnboundDevicesInfo Model Wrapper.
 *
 */
fun NetworkUnboundDevicesInfo.asUnboundDevicesInfo(): UnboundDevicesInfo {
    /**
     * JSON keys "failed" and "success" fill these lists; both are handed on unchanged, with no
     * filtering or dedup here.
     */
    return UnboundDevicesInfo(
            failedDeviceIds = this.failedDeviceIds,
            successfulDeviceIds = this.successfulDeviceIds
    )
}
