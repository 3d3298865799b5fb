/*
 * Polls every 100 ms until the module login flag turns true, with no timeout.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlinx.coroutines.delay

/**
 * 等待 Module 登录完成的辅助函数
 */
internal suspend fun waitForModuleLogin(handler: GizBleDeviceHandler) {
    while (!handler.isModuleLoginStream.value) {
        delay(100)
    }
}
