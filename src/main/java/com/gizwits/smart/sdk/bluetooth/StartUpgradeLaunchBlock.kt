/*
 * Starts a firmware upgrade inside a coroutine scope and routes its completion callback back to a
 * waiting continuation. The callback is stored on the handler as otaCompleteHandler and is also
 * passed to the start call.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAProgressData
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * 升级完成时只恢复一次挂起的调用方, 并取消当前协程作用域
 */
internal class StartUpgradeLaunchBlock(
    private val handler: GizBleDeviceHandler, private val firmwareType: GizOTAFirmwareType,
    private val processHandler: (OTAProgressData) -> Unit, private val continuation: Continuation<Result<Unit>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        handler.otaCompleteHandler = handler@{
            // Clearing the field first makes any later call return here, because resuming a
            // continuation twice throws.
            if (handler.otaCompleteHandler == null) return@handler
            handler.otaCompleteHandler = null
            continuation.resume(it)
            scope.cancel()
        }
        // This relies on the assignment above; without it, the non-null read would fail.
        handler._startUpgrade(firmwareType, processHandler, handler.otaCompleteHandler!!)
    }
}
