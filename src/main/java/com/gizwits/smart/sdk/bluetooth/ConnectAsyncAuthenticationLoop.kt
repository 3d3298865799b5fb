/*
 * Runs each time new GATT-connected and service-available values arrive, and does nothing unless
 * both are true. With skipAuthentication set, it marks the module logged in at once. Otherwise it
 * calls handler.authentication() every 500 ms until it succeeds, then sets isModuleLoginStream to
 * true. Nothing is emitted to the collector.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

/**
 * GATT 连接 + serviceAvailable 满足后启动鉴权循环
 */
internal class ConnectAsyncAuthenticationLoop(private val mac: String,
                               private val skipAuthentication: Boolean,
                               private val handler: GizBleDeviceHandler) :
    suspend (FlowCollector<Unit>, Boolean, Boolean) -> Unit {
    override suspend operator fun invoke(collector: FlowCollector<Unit>, isGattConnected: Boolean, isServiceAvailable: Boolean) {
        GizLog.logger.d("[BLE-TRACE][$mac] isGattConnected=$isGattConnected, isServiceAvailable=$isServiceAvailable")
        if (isGattConnected && isServiceAvailable) {
            if (skipAuthentication) {
                GizLog.logger.d("[BLE-TRACE][$mac] Step6: provisioning connection skips V2/CMB authentication")
                handler.isModuleLoginStream.value = true
                return
            }
            GizLog.logger.d("[BLE-TRACE][$mac] Step6: GATT connected + serviceAvailable, start authentication loop...")
            var authAttempts = 0
            // The loop has no attempt limit, so only success or coroutine cancellation ends it.
            // authAttempts is used only in log messages.
            while (currentCoroutineContext().isActive) {
                authAttempts++
                val authResult = handler.authentication()
                // A failed Result and a successful false both count as failure. getOrThrow is
                // reached only after isSuccess, so it cannot throw here.
                if (authResult.isSuccess && authResult.getOrThrow()) {
                    GizLog.logger.d("[BLE-TRACE][$mac] Step6: authentication SUCCESS on attempt $authAttempts")
                    handler.isModuleLoginStream.value = true
                    break
                } else {
                    GizLog.logger.w("[$mac] authentication FAILED on attempt $authAttempts, retry in 500ms...")
                    delay(500L)
                }
            }
        }
    }
}
