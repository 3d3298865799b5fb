/*
 * Waits up to timeoutInMillis for the first item of the handler's command stream that passes
 * filterDeviceCommand for extraResponseCommands and is mapped by mapToDeviceResponseCommand with
 * type. execute wraps waitResponseResult in withTimeoutOrNull and turns a null outcome into a
 * GIZ_SDK_REQUEST_TIMEOUT failure, while other results pass through.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.parser.BaseParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 描述: 阻塞等待回调并带超时控制
 */
private class WaitCmdResponseDeferred(
    private val timeoutInMillis: Long,
    private val handler: GizBaseDeviceHandler,
    private val extraResponseCommands: IntArray,
    private val type: Class<*>,
) {

    suspend fun execute(): Result<BaseParser> {
        val responseResult = withTimeoutOrNull(timeoutInMillis) {
            waitResponseResult(
                handler = handler,
                extraResponseCommands = extraResponseCommands,
                type = type
            )
        }
        // Null comes only from the time limit running out, because waitResponseResult always
        // returns a Result.
        if (responseResult == null) {
            return Result.failure(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT)
        }
        if (responseResult.isFailure) {
            return responseResult
        }
        val responseCommand = responseResult.getOrThrow()
        return Result.success(responseCommand)
    }

    // Waits for the first matching response on the device command stream
    private suspend fun waitResponseResult(
        handler: GizBaseDeviceHandler,
        extraResponseCommands: IntArray,
        type: Class<*>,
    ): Result<BaseParser> {
        return try {
            // with(handler) makes the handler the receiver for the stream calls below.
            with(handler) {
                receiveCommandStream()
                    .filterDeviceCommand(*extraResponseCommands)
                    .mapToDeviceResponseCommand(type)
                    .first()
            }
        } catch (e: Throwable) {
            // Coroutine cancellation, including a timeout, surfaces as this type. It becomes a
            // timeout failure wrapped in a new Throwable, while any other error is returned as it
            // is.
            if (e is CancellationException) {
                Result.failure(Throwable(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT))
            } else {
                Result.failure(e)
            }
        }
    }
}
