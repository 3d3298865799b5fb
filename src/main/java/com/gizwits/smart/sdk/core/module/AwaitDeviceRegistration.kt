/*
 * Repeatedly asks the open API for devices registered with the given credentials, serial and bind
 * code until one matches the handler's associated device. A match records its device ID, reports
 * GIZ_CONFIG_SUCCESS and is published through the shared deviceFound flag and resDevice reference.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.core.network.model.NetworkFetchQingKeConfigInfo
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Polls the registration info every 1.5 s until the associated device shows up or the scope is cancelled.
internal suspend fun CoroutineScope.awaitDeviceRegistration(
    handler: GizBaseDeviceHandler,
    ssid: String,
    password: String,
    configSn: Int,
    qingKeConfigInfo: AtomicReference<NetworkFetchQingKeConfigInfo?>,
    processHandler: (ProvideWiFiCredentialsEvent) -> Unit,
    deviceFound: AtomicBoolean,
    resDevice: AtomicReference<DeviceRegistrationInfo?>
) {
    while (isActive) {
        // The bind code is reread on each pass, so a value that another coroutine stores later is
        // used; until then it is null.
        val wifiInfo = handler.openApiDataSource.fetchDeviceRegistrationInfo(
            ssid = ssid,
            password = password,
            productKey = handler.associatedDevice.productKey,
            sn = configSn,
            bindCode = qingKeConfigInfo.get()?.bindCode
        )
        if (wifiInfo.isSuccess) {
            for (device in wifiInfo.getOrThrow()) {
                // The product key matches by containment and the MAC matches ignoring case, e.g.
                // "AA:bb" equals "aa:BB".
                if (handler.associatedDevice.productKey.contains(device.productKey) && device.mac.lowercase() == handler.associatedDevice.mac.lowercase()) {
                    handler.associatedDevice[DeviceAttribute.DeviceId] = device.deviceId
                    processHandler(ProvideWiFiCredentialsEvent.GIZ_CONFIG_SUCCESS)
                    deviceFound.set(true)
                    resDevice.set(device)
                    return
                }
            }
        }
        // Failed or non-matching fetches retry after this pause; cancellation ends the loop
        // without setting either shared value.
        delay(1500L)
    }
}
