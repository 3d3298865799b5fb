/*
 * Wraps the nullable check-update payload under the JSON key data.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkCheckUpdateResultInfoWapper(
    @SerializedName("data")
    val data: NetworkCheckUpdateResultInfo?
)
