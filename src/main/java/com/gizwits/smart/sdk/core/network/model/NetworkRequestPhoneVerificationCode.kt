/*
 * Gson-mapped phone verification request that serializes the number under the key "phone".
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkRequestPhoneVerificationCode(
        @SerializedName("phone")
        val phoneNumber: String
) : NetworkRequestVerificationCode
