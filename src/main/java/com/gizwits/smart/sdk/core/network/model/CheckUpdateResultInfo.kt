/*
 * Maps a network update-check result to the data-layer model, always passing an empty string as
 * the third positional argument.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo

fun NetworkCheckUpdateResultInfo.asCheckUpdateResultInfo() = CheckUpdateResultInfo(
    downloadUrl,
    softVersion,
    "",
    pushRecordId = pushRecordId, otaFirmwareInfos = otaFirmwareInfos, pushNoticeType = pushNoticeType
)
