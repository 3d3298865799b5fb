/*
 * Holds the result of an update check, which Gson fills from JSON keys such as firmwareUrl and
 * softwareVersion into differently named properties.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * Push and OTA fields are nullable, while the URL, the version and coerce are not.
 */
data class NetworkCheckUpdateResultInfo(
    @SerializedName("firmwareUrl")
    val downloadUrl: String,
    @SerializedName("softwareVersion")
    val softVersion: String,
    @SerializedName("pushRecordId")
    val pushRecordId: Int?,
    @SerializedName("coerce")
    val coerce: Boolean,
    @SerializedName("otaFirmwareInfos")
    val otaFirmwareInfos: List<NetworkOtaFirmwareInfo>?,
    @SerializedName("pushNoticeType")
    val pushNoticeType: Int?,
)
