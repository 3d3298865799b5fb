/*
 * Keeps a LAN TCP connection to a device open in a loop, reconnecting one second after each
 * failure or end of stream. Each session connects, stores the socket and write channel on the
 * handler, marks the service available, then passes received bytes to the handler until reading
 * stops; cleanup then resets that shared state.
 */
package com.gizwits.smart.sdk.lan

import io.ktor.network.sockets.TcpSocketBuilder
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.readAvailable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class ConnectionLoop(
    private val handler: GizLanBaseDeviceHandler,
    private val tcpSocketBuilder: TcpSocketBuilder
) {
    suspend fun run(connectionConfig: ConnectionConfig) {
        while (currentCoroutineContext().isActive) {
            try {
                handler.serviceSocket = tcpSocketBuilder.connect(connectionConfig.address, connectionConfig.port)
                val receiveChannel = handler.serviceSocket!!.openReadChannel()
                val receiveBuffer = ByteArray(1024)
                handler.sendChannel = handler.serviceSocket!!.openWriteChannel(true)
                // Set only after both channels exist, so anything watching this flag finds a
                // usable sendChannel.
                handler.isServiceAvailableStream.update { true }

                while (currentCoroutineContext().isActive) {
                    val receiveSize = receiveChannel.readAvailable(receiveBuffer)
                    // A result of zero or less (-1 at end of stream) ends the session and leads to
                    // a reconnect.
                    if (receiveSize > 0) {
                        val receiveData = receiveBuffer.copyOf(receiveSize)
                        // Only a chunk equal to the whole heartbeat response is timestamped; a
                        // response split across reads or merged with other bytes is not, though it
                        // is still passed on.
                        if (receiveData.contentEquals(handler.HEARTBEAT_RESPONSE)) {
                            handler.lastHeartbeatResponse.set(System.currentTimeMillis())
                        }
                        handler.onReceiveData(receiveData)
                    } else {
                        break
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the loop instead of being printed and retried.
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cleanup()
            }
            delay(1000)
        }
    }

    // Runs even when the loop is being cancelled so the connection state is always reset.
    private suspend fun cleanup() {
        withContext(NonCancellable) {
            handler.sendChannel = null
            handler.serviceSocket?.close()
            handler.isModuleLoginStream.value = false
            handler.isServiceAvailableStream.value = false
        }
    }
}
