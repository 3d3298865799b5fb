package com.gizwits.smart.sdk.core.module

/**
 * wifi信息
 *
 */
internal data class WifiInfoResult(val ssid: String, val bssid: String)
