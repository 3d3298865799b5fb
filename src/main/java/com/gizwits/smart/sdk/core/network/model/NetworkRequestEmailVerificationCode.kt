/*
 * Implements NetworkRequestVerificationCode with a mail address, an integer type and a lang that
 * may be null, all mapped by Gson.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

internal data class NetworkRequestEmailVerificationCode(
    @SerializedName("mail")
    val mail: String,

    @SerializedName("type")
    val type: Int,

    @SerializedName("lang")
    val lang: String?
) : NetworkRequestVerificationCode
