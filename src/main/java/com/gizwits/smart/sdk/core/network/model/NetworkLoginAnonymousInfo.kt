/*
 * Holds one phone id under the key "phone_id"; as a plain class it has no data-class equals or
 * copy.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkLoginAnonymousInfo(
    /**
     * 手机唯一标识符
     */
    @SerializedName("phone_id") val phoneID: String
)
