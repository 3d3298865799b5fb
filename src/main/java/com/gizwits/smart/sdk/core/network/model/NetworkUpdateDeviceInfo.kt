/*
 * Update body that sends name as "dev_alias" along with remark, and both may be null.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkUpdateDeviceInfo(
    @SerializedName("dev_alias") val name: String?,
    @SerializedName("remark") val remark: String?
)
