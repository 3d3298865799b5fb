/*
 * Polls until the handler's associated device, matched by product key and MAC, appears in a
 * fetched list, or until the timeout ends. When needBind is true, it checks the bound device list;
 * otherwise it checks the registration info for the given ssid, password and sn. On a match it
 * stores the device id, fires two progress events, sets deviceFound and logs the result. Expiry
 * ends the poll quietly, so callers must read deviceFound to learn the outcome.
 */
package com.gizwits.smart.sdk.lan

import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent
import com.gizwits.smart.sdk.core.identity.DeviceMac
import com.gizwits.smart.sdk.core.module.GizBaseDeviceHandler
import com.gizwits.smart.sdk.log.GizConfigLog
import com.gizwits.smart.sdk.log.GizWifiConfigLogReport

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 带超时机制的WiFi凭证提供函数
 * 根据 needBind 选择一种检查方式轮询，确认设备配网状态
 */
internal suspend fun provideWiFiCredentialsWithTimeout(
    timeout: Long,
    needBind: Boolean,
    handler: GizBaseDeviceHandler,
    ssid: String,
    password: String,
    sn: UInt,
    deviceFound: AtomicBoolean
) {
    // timeout is in seconds, so 60 becomes 60000 ms. On expiry the block is cancelled and returns
    // null without throwing, and deviceFound stays false.
    withTimeoutOrNull(timeout * 1000) {
        while (isActive) {
            if (needBind) {
                // 方式1：检查绑定设备列表
                val result = handler.fetchBoundDeviceList()
                // A failed fetch is ignored and retried after the delay.
                if (result.isSuccess) {
                    val boundDevices = result.getOrThrow().boundDeviceList
                    val matchedDevice = boundDevices.firstOrNull { device ->
                        device.productKey == handler.associatedDevice.productKey &&
                                DeviceMac.matches(device.mac, handler.associatedDevice.mac)
                    }

                    if (matchedDevice != null) {
                        // The bound list carries the id as did.
                        handler.associatedDevice.set(DeviceAttribute.DeviceId, matchedDevice.did)

                        // These events fire before deviceFound is set, so handlers may not yet see
                        // the flag.
                        handler.configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE_SUCCESS)
                        handler.configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_SUCCESS)
                        deviceFound.set(true)
                        GizWifiConfigLogReport.sharedInstance.appendEvent(GizConfigLog(GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE_SUCCESS, "大循环确认成功"))
                        GizWifiConfigLogReport.sharedInstance.appendEvent(
                            GizConfigLog(GizWiFiActivatorEvent.WIFI_CONFIG_SUCCESS,  "配网成功"))
                        // Leaving the loop ends withTimeoutOrNull early and skips the delay.
                        break
                    }
                }
            } else {
                // 方式2：通过获取注册信息检测设备
                val result = handler.fetchDeviceRegistrationInfo(ssid, password, sn)
                if (result.isSuccess) {
                    val deviceInfoList = result.getOrThrow()
                    val matchedDevice = deviceInfoList.firstOrNull { device ->
                        device.productKey == handler.associatedDevice.productKey &&
                                DeviceMac.matches(device.mac, handler.associatedDevice.mac)
                    }

                    if (matchedDevice != null) {
                        // The registration info carries the id as deviceId.
                        handler.associatedDevice.set(DeviceAttribute.DeviceId, matchedDevice.deviceId)
                        handler.configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE_SUCCESS)
                        handler.configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_SUCCESS)
                        deviceFound.set(true)
                        GizWifiConfigLogReport.sharedInstance.appendEvent(GizConfigLog(GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE_SUCCESS, "大循环确认成功"))
                        GizWifiConfigLogReport.sharedInstance.appendEvent(
                            GizConfigLog(GizWiFiActivatorEvent.WIFI_CONFIG_SUCCESS,  "配网成功"))
                        break
                    }
                }
            }
            // The delay is cancellable, so expiry can end a wait. With a 10 s timeout, roughly
            // seven polls fit if fetches are instant.
            delay(1500) // 每次轮询间隔1.5秒
        }
    }
}
