/*
 * Waits up to timeoutInMillis for the reply to deviceRequestCommand, which
 * WriteResponseResultBlock collects. A timeout becomes GIZ_SDK_REQUEST_TIMEOUT, and other failures
 * pass through unchanged.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.core.module.model.DeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.DeviceResponseCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizParseException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 描述: 阻塞等待回调并带超时控制
 */
private class WriteResponseDeferred(
    private val timeoutInMillis: Long,
    private val deviceRequestCommand: DeviceRequestCommand,
    private val handler: GizBaseDeviceHandler,
    private val extraResponseCommands: IntArray,
    private val type: Class<*>,
) {

    suspend fun execute(): Result<DeviceResponseCommand> {

        val responseResult = withTimeoutOrNull(timeoutInMillis) {
            WriteResponseResultBlock(
                deviceRequestCommand = deviceRequestCommand,
                handler = handler,
                extraResponseCommands = extraResponseCommands,
                type = type
            ).execute()
        }
        // withTimeoutOrNull yields null only when the limit passes, since the block always returns
        // a Result.
        if (responseResult == null) {
            return Result.failure(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT)
        }
        if (responseResult.isFailure) {
            return responseResult
        }
        val responseCommand = responseResult.getOrThrow()
        // A reply is accepted only when checkParameters returns null. Any non-null value turns the
        // success into a GIZ_SDK_JSON_UNFORMAT_FAILED failure.
        return if (responseCommand.checkParameters() != null) {
            Result.failure(GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED)
        } else {
            Result.success(responseCommand)
        }
    }
}
