/*
 * Gson-mapped holder for a single openAPIInfo string from JSON.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

data class ServerInfoStruct(
    @SerializedName("openAPIInfo")
    var openAPIInfo: String
)
