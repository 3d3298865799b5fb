/*
 * Wraps NetworkFetchQingKeConfigInfo under a "data" key, and is null when that key is absent.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkFetchQingKeConfigInfoWapper(
    @SerializedName("data") val data: NetworkFetchQingKeConfigInfo? = null
)
