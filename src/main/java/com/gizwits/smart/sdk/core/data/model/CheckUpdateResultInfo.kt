/*
 * Holds the outcome of a firmware update check: the download location, target soft and hard
 * versions, the current soft version, a coerce flag, push-record details and an optional list of
 * OTA firmware entries.
 */
package com.gizwits.smart.sdk.core.data.model

import com.gizwits.smart.sdk.core.network.model.NetworkOtaFirmwareInfo
import com.google.gson.annotations.SerializedName

/**
 * Only currentSoftVersion (empty) and coerce (false) have defaults; pushRecordId, pushNoticeType
 * and otaFirmwareInfos are nullable but must still be passed.
 */
data class CheckUpdateResultInfo(
    @get:SerializedName("downloadUrl")
    var downloadUrl: String,
    @get:SerializedName("softVersion")
    var softVersion: String,
    @get:SerializedName("hardVersion")
    var hardVersion: String,
    @get:SerializedName("currentSoftVersion")
    var currentSoftVersion: String = "",
    @get:SerializedName("coerce")
    var coerce: Boolean = false,
    /**
     * 升级状态记录id
     */
    @SerializedName("pushRecordId")
    var pushRecordId: Int?,
    @get:SerializedName("otaFirmwareInfos")
    var otaFirmwareInfos: List<NetworkOtaFirmwareInfo>?,
    /**
     * 上报推送状态类型
     */
    @SerializedName("pushNoticeType")
    var pushNoticeType: Int?
)
