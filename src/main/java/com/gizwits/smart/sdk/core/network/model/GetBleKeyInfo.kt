/*
 * Gson request body with only a MAC, typed as NetworkRegisterUserInfo.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class GetBleKeyInfo(
    @SerializedName("mac")
    val mac: String,
) : NetworkRegisterUserInfo
