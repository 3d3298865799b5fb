package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.parser.BaseParser
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

/**
 * Waits for the first parsed response to the given commands using Flow.first()
 */
internal class CommandResponseWaiter(
    private val handler: GizBaseDeviceHandler,
    private val extraResponseCommands: IntArray,
    private val classOfT: Class<*>
) {
    
    /**
     * Wait for command response.
     * A timeout is converted to GIZ_SDK_REQUEST_TIMEOUT exception; any other cancellation goes on
     */
    suspend operator fun invoke(): Result<Any?> {
        // This throws only a cancellation other than a timeout: a response, a timeout and any other
        // error all come back as a Result.
        return try {
            // The handler scope brings its filterDeviceCommand and mapToDeviceParser extensions
            // into use.
            val resultFlow = with(handler) {
                handler.receiveCommandStream()
                    .filterDeviceCommand(*extraResponseCommands)
                    .mapToDeviceParser(classOfT as Class<BaseParser>)
            }
            // This suspends until one matching response arrives, then stops collecting. If the
            // stream ends with no match, the Throwable branch returns a failure.
            resultFlow.first()
            
        } catch (e: CancellationException) {
            // Only an expired withTimeout(OrNull) becomes a timeout; the caller's own cancellation
            // is passed on, so its coroutine stops.
            if (e !is TimeoutCancellationException) throw e
            Result.failure(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT)
            
        } catch (e: Throwable) {
            // Other exceptions (parse errors, business errors, etc.)
            Result.failure(e)
        }
    }
}
