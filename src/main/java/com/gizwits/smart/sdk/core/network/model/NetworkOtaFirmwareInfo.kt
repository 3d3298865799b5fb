/*
 * Describes one OTA firmware entry with numeric firmware and entry ids, plus content and language,
 * which are nullable so they can be null when the JSON omits them.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkOtaFirmwareInfo(

    /**
     * 内容
     */
    @SerializedName("content") val content: String?,

    /**
     * 固件id
     */
    @SerializedName("firmwareId") val firmwareId: Int,

    /**
     * id
     */
    @SerializedName("id") val id: Int,

    /**
     * 固件的语言
     */
    @SerializedName("lang") val lang: String?
)
