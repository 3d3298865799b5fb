package com.gizwits.smart.sdk.core.module

/**
 * 结构化的 SSID/BSSID 结果。
 */
data class WifiInfoResult(
    val ssid: String,
    val bssid: String,
)
