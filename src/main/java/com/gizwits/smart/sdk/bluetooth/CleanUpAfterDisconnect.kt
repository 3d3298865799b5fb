/*
 * Logs the disconnect, then calls the handler's _disConnect, suspending until it returns.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.log.GizLog

/**
 * 断开连接后清理资源
 *
 * 包括清理 GATT 客户端等操作
 */
internal suspend fun cleanUpAfterDisconnect(handler: GizBleDeviceHandler) {
    GizLog.logger.i("ble disconnected. clean gatt.")
    handler._disConnect()
}
