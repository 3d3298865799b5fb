/*
 * Runs WaitCmdResponseDeferred as an async child of the receiving scope and awaits its Result, so
 * timeout and failure handling come from that class.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.parser.BaseParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

private class WaitCmdWithTimeoutBlock(
    private val timeoutInMillis: Long,
    private val handler: GizBaseDeviceHandler,
    private val extraResponseCommands: IntArray,
    private val type: Class<*>,
) {

    suspend fun CoroutineScope.execute(): Result<BaseParser> {
        // UNDISPATCHED starts the child at once in the caller's thread, up to its first
        // suspension, before await is reached.
        val responseDeferred = async(
            start = CoroutineStart.UNDISPATCHED
        ) {
            WaitCmdResponseDeferred(
                timeoutInMillis = timeoutInMillis,
                handler = handler,
                extraResponseCommands = extraResponseCommands,
                type = type
            ).execute()
        }
        return responseDeferred.await()
    }
}
