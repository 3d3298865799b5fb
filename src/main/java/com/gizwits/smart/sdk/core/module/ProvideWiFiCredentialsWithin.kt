/*
 * Runs the device-registration poll under a deadline, passing its arguments straight through and
 * giving this handler as the device to match. Results come back only through the shared atomic
 * refs and the event callback, which the poll fills on a match.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.core.network.model.NetworkFetchQingKeConfigInfo
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun GizBaseDeviceHandler.provideWiFiCredentialsWithin(
    timeout: Long,
    ssid: String,
    password: String,
    configSn: Int,
    qingKeConfigInfo: AtomicReference<NetworkFetchQingKeConfigInfo?>,
    processHandler: (ProvideWiFiCredentialsEvent) -> Unit,
    deviceFound: AtomicBoolean,
    resDevice: AtomicReference<DeviceRegistrationInfo?>
) {
    // timeout is in seconds, e.g. 60 becomes 60000 ms. On expiry this returns quietly with no
    // event, so callers must check deviceFound.
    withTimeoutOrNull(timeout * 1000) {
        // The poll loops until a match or cancellation, so this deadline is what stops it when no
        // matching device registers.
        awaitDeviceRegistration(
            handler = this@provideWiFiCredentialsWithin,
            ssid = ssid,
            password = password,
            configSn = configSn,
            qingKeConfigInfo = qingKeConfigInfo,
            processHandler = processHandler,
            deviceFound = deviceFound,
            resDevice = resDevice,
        )
    }
}
