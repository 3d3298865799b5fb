/*
 * Holds the JSON error fields; every field has a default, so an absent key leaves errorCode 0 or a
 * message "".
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkResponse(
    @SerializedName("error_code") val errorCode: Int = 0,
    @SerializedName("error_message") val errorMessage: String = "",
    @SerializedName("detail_message") val detailMessage: String = ""
)
