/*
 * Suspends until isModuleLoginStream is true, checking every 100 ms. It returns at once if already
 * true, and cancellation ends it during delay.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 等待模块登录成功
 */
internal class ModuleLoginWait(private val handler: GizBleDeviceHandler) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        while (!handler.isModuleLoginStream.value) {
            delay(100L)
        }
    }
}
