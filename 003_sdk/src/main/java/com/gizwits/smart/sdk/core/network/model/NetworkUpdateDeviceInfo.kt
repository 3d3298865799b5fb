/*
 * Gson-mapped request body holding a device alias and remark, both nullable.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkUpdateDeviceInfo(
        @SerializedName("dev_alias")
        val devAlias: String?,
        @SerializedName("remark")
        val remark: String?
)
