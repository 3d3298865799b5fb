/*
 * Writes one byte array to the TCP send channel and returns the outcome as a Result. On failure,
 * the error is also stored in the shared tcpException reference, replacing any earlier value.
 */
package com.gizwits.smart.sdk.lan

import com.gizwits.smart.sdk.log.GizLog
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import java.util.concurrent.atomic.AtomicReference

/** TCP发送指令 */
internal class TcpWriteDataBlock(
    private val cacheSendChannel: ByteWriteChannel,
    private val data: ByteArray,
    private val tcpException: AtomicReference<Throwable?>
){
    suspend fun write(): Result<Unit> =
        runCatching {
            cacheSendChannel.writeFully(data)
            GizLog.logger.i("LanDevice TCP writeData success")
        }.onFailure {
            tcpException.set(it)
            GizLog.logger.e("LanDevice TCP writeData failed: ${it.message}")
        }
}
