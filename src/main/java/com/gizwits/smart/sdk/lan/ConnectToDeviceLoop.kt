/*
 * Keeps a TCP session to a LAN device open by reconnecting in a loop. Each pass connects, stores
 * the socket, the write channel and an optional UDP socket on the shared handler, marks the
 * service available, and then reads until the stream ends or throws. The handler's
 * releaseConnection runs in a finally block after every pass, followed by a one-second pause
 * before the next attempt.
 */
package com.gizwits.smart.sdk.lan

import com.gizwits.smart.sdk.log.GizLog
import io.ktor.network.sockets.TcpSocketBuilder
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.readAvailable
import java.net.DatagramSocket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class ConnectToDeviceLoop(
    private val handler: GizLanBaseDeviceHandler,
    private val tcpSocketBuilder: TcpSocketBuilder,
) {
    suspend fun run(connectionConfig: ConnectionConfig) {
        while (currentCoroutineContext().isActive){
            try {
                try {
                    // 建立 TCP 连接
                    GizLog.logger.i("connectToDevice: connect to device, address: ${connectionConfig.address}, port: ${connectionConfig.port}")
                    val connectTcpSocket = tcpSocketBuilder.connect(connectionConfig.address, connectionConfig.port)
                    handler.serviceSocket = connectTcpSocket

                    with(handler.serviceSocket!!){
                        // 初始化通道
                        val receiveChannel = openReadChannel()
                        // Each read takes at most 1024 bytes, so a longer message reaches
                        // onReceiveData split across several calls.
                        val receiveBuffer = ByteArray(1024)
                        handler.sendChannel = openWriteChannel(true)

                        // 尝试创建 UDP 套接字
                        try {
                            // A failed UDP socket is not fatal: the handler gets null and the
                            // session continues over TCP.
                            handler.udpSocket = DatagramSocket()
                            GizLog.logger.i("UDP socket created successfully")
                        } catch (e: Exception) {
                            GizLog.logger.w("Failed to create UDP socket: ${e.message}, will use TCP only")
                            handler.udpSocket = null
                        }

                        // This is set only after the write channel is assigned, so by the time
                        // availability turns true in this pass, sendChannel already holds the new
                        // channel.
                        handler.isServiceAvailableStream.update { true }

                        // 接收数据循环
                        while (currentCoroutineContext().isActive) {
                            val countRead = receiveChannel.readAvailable(receiveBuffer)
                            // readAvailable gives -1 once the device closes the stream. Breaking
                            // here leads to cleanup and a reconnect after the delay.
                            if(countRead<=0) break
                            val receiveData = receiveBuffer.copyOf(countRead)
                            // The whole chunk is compared, so a heartbeat is only recognised when
                            // it arrives alone in one read. The chunk is passed to onReceiveData
                            // either way.
                            if(receiveData.contentEquals(handler.HEARTBEAT_RESPONSE)){
                                // 收到心跳响应，更新时间戳
                                handler.lastHeartbeatResponse.set(System.currentTimeMillis())
                            }
                            handler.onReceiveData(receiveData)
                        }
                    }
                }catch (e: CancellationException){
                    // Cancellation is rethrown so the outer loop stops. Any other error is only
                    // printed, and the loop retries.
                    throw e
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }finally {
                // 程序运行到这里，说明连接已断开，清理相关资源
                withContext(NonCancellable) {
                    // NonCancellable lets this suspending cleanup finish even when the pass ends
                    // because the coroutine was cancelled.
                    handler.releaseConnection()
                }
            }
            delay(1000)
        }
    }
}
