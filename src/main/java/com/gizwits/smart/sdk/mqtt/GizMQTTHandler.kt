/*
 * Adds bind-event and bound-device-list functions to GizSDKManager, each forwarding straight to
 * GizMqttModuleFactory.
 */
package com.gizwits.smart.sdk.mqtt

import androidx.annotation.Keep

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.log.GizLog

import kotlinx.coroutines.flow.Flow

/**
 *
 * 绑定事件统一分发
 */
@Keep
fun GizSDKManager.subscribeBindEvent(): Flow<Pair<String, Boolean>> = GizMqttModuleFactory.subscribeBindEvent()


@Keep
fun GizSDKManager.subscribeBoundDeviceList(): Flow<List<GizDevice>> = GizMqttModuleFactory.subscribeBoundDeviceList()


/**
 * 获取绑定的设备列表
 */
@Keep
suspend fun GizSDKManager.queryBoundDevices(): List<GizDevice> =
    GizMqttModuleFactory.queryBoundDevices()

/**
 * 刷新绑定的设备列表
 */
@Keep
fun GizSDKManager.refreshBoundDeviceList() {
    // Logs each request before forwarding it; being a plain non-suspending call, it hands the
    // caller no result.
    GizLog.logger.d("refreshBoundDeviceList")
    GizMqttModuleFactory.refreshBoundDeviceList()
}
