/*
 * Runs one LAN connection attempt: it cancels the previous job, waits for a module profile,
 * connects, then logs in once the module is online and the service is available. Each failed login
 * is retried every 500 ms. After a successful login it starts the heartbeat. The login and service
 * flags are cleared when collection ends or throws.
 */
package com.gizwits.smart.sdk.lan

import com.gizwits.smart.sdk.common.combineTransformLatest
import com.gizwits.smart.sdk.common.waitUntil
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.isActive

internal suspend fun GizLanBaseDeviceHandler.connectAsyncBody(
    lastConnectModuleJob: Job?,
    scope: CoroutineScope
) {
    try {
        //每次连接前，先取消上一次的连接任务
        lastConnectModuleJob?.cancelAndJoin()
        //1. 连接设备
        //等待设备profile可用
        waitUntil(moduleProfileStream) { it != null }
        //连接设备
        connectToDevice(scope)
        //2. 登录通道
        //需保证两个条件都满足:1.模块和设备链接上通信无误，2.tcp服务长链接可用
        val capacityStatusStream = subscribeStatus()
        combineTransformLatest<CapacityStatus, Boolean, Unit>(
            capacityStatusStream,
            isServiceAvailableStream
        ) { moduleState, isServiceAvailable ->
            if (moduleState == CapacityStatus.ONLINE && isServiceAvailable) {
                while (currentCoroutineContext().isActive) {
                    val result = authentication()
                    // A failed result and a false result both count as rejection, so the loop
                    // waits 500 ms and tries again.
                    if (result.isSuccess && result.getOrThrow()) {
                        isModuleLoginStream.value = true
                        startHeartbeat()
                        break
                    }
                    delay(500)
                }
            }
        }.collect()
    } catch (e: Throwable) {
        // Cancellation also lands here, so the flags are reset before the exception is rethrown.
        isModuleLoginStream.value = false
        isServiceAvailableStream.value = false
        throw e
    }
    isModuleLoginStream.value = false
    isServiceAvailableStream.value = false
}
