/*
 * Request body with phone, password and code, all non-null Strings serialized under the same
 * names.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkRequestForgotWithMobileParams(
    @SerializedName("phone") val phone: String,
    @SerializedName("password") val password: String,
    @SerializedName("code") val code: String
)
