/*
 * Follows the same completion pattern as StartUpgradeLaunchBlock, but starts the upgrade through
 * _startUpgradeV5. The callback is stored on the handler before the start call reads it back.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAProgressData
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class StartUpgradeV5LaunchBlock(
    private val handler: GizBleDeviceHandler, private val firmwareType: GizOTAFirmwareType,
    private val processHandler: (OTAProgressData) -> Unit, private val continuation: Continuation<Result<Unit>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        handler.otaCompleteHandler = handler@{
            // The guard makes completion one-shot: only the first result resumes the caller and
            // cancels the scope.
            if (handler.otaCompleteHandler == null) return@handler
            handler.otaCompleteHandler = null
            continuation.resume(it)
            scope.cancel()
        }
        handler._startUpgradeV5(firmwareType, processHandler, handler.otaCompleteHandler!!)
    }
}
