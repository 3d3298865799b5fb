package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo

/**
 * Missing data yields empty URL and version, coerce false, and null elsewhere; hardVersion is always
 * empty.
 */
fun NetworkCheckUpdateResultInfoWapper.asCheckUpdateResultInfo(): CheckUpdateResultInfo {
    return CheckUpdateResultInfo(
        downloadUrl = data?.downloadUrl ?: "",
        softVersion = data?.softVersion ?: "",
        hardVersion = "",
        coerce = data?.coerce ?: false,
        otaFirmwareInfos = data?.otaFirmwareInfos,
        pushRecordId = data?.pushRecordId,
        pushNoticeType = data?.pushNoticeType
    )
}
