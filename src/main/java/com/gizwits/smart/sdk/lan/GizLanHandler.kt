/*
 * Passes the factory's LAN device list stream to callers through GizSDKManager without changing
 * it.
 */
package com.gizwits.smart.sdk.lan

import androidx.annotation.Keep
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager
import kotlinx.coroutines.flow.Flow

/**
 * 订阅局域网设备列表变化
 */
@Keep
fun GizSDKManager.subscribeLanDeviceList(): Flow<List<GizDevice>> {
    return GizLanModuleFactory.lanDeviceListStream()
}
