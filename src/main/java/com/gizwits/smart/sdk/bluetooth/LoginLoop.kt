/*
 * Retries authentication every 500 ms until it yields true or the coroutine is cancelled, then
 * sets the login flag and queries the reset flag.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 登录循环函数
 *
 * 当模块状态在线且服务可用时，循环尝试登录直到成功
 */
internal suspend fun GizBleDeviceHandler.loginLoop(
    moduleState: CapacityStatus,
    isServiceAvailable: Boolean
) {
    // Without an online module and available service, returns at once without trying.
    if (moduleState == CapacityStatus.ONLINE && isServiceAvailable) {
        while (currentCoroutineContext().isActive) {
            val authenticationResult = authentication()
            // A successful false result retries; getOrThrow cannot throw after isSuccess.
            if (authenticationResult.isSuccess && authenticationResult.getOrThrow()) {
                // Setting this ends waitForModuleLogin polling and blocks HCI reconnects.
                isModuleLoginStream.value = true
                queryResetFlag()
                break
            }
            delay(500)
        }
    }
}
