/*
 * Collects the first command from the handler's stream that matches the request's reply code or an
 * extra code, mapped with type. Errors are reported as a failed Result instead of being thrown.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.core.module.model.DeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.DeviceResponseCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

private class WriteResponseResultBlock(
    private val deviceRequestCommand: DeviceRequestCommand,
    private val handler: GizBaseDeviceHandler,
    private val extraResponseCommands: IntArray,
    private val type: Class<*>,
) {

    suspend fun execute(): Result<DeviceResponseCommand> {
        return try {
            // The reply code is the request code plus one, so a request with code 5 waits for 6,
            // along with any extraResponseCommands.
            val defaultResponseCommand = deviceRequestCommand.commandCode + 1
            with(handler) {
                receiveCommandStream()
                    .filterDeviceCommand(
                        defaultResponseCommand, *extraResponseCommands
                    )
                    .mapToDeviceResponseCommand(type)
                    .first()
            }
        } catch (e: Throwable) {
            // Cancellation, a timeout included, is reported as a wrapped timeout failure.
            if (e is CancellationException) {
                Result.failure(Throwable(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT))
            } else {
                Result.failure(e)
            }
        }
    }
}
