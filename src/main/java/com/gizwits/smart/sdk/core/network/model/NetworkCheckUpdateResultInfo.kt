/*
 * Gson model of a firmware update check result. The JSON keys firmwareUrl and softwareVersion map
 * to downloadUrl and softVersion, and the nullable fields can be null.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkCheckUpdateResultInfo(
    @SerializedName("firmwareUrl") val downloadUrl: String,
    @SerializedName("softwareVersion") val softVersion: String,
    @SerializedName("pushRecordId") val pushRecordId: Int?,
    @SerializedName("coerce") val coerce: Boolean,
    @SerializedName("otaFirmwareInfos") val otaFirmwareInfos: List<NetworkOtaFirmwareInfo>?,
    @SerializedName("pushNoticeType") val pushNoticeType: Int?
)
