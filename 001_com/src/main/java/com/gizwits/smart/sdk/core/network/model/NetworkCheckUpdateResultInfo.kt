/*
 * Holds the download link and software version that Gson reads from download_url and soft_ver.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkCheckUpdateResultInfo(
    /** 下载链接 */
    @SerializedName("download_url") val downloadUrl: String,
    /** 软件版本 */
    @SerializedName("soft_ver") val softVersion: String
)
