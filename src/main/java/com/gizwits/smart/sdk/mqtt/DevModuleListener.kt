/*
 * Hears how a device handler's topic subscription ended: GizMqttBaseDeviceHandler.connectAsync
 * calls mqttDeviceConnected once the report topic is subscribed and mqttDeviceConnectFailed when
 * that subscription fails.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.exception.GizConnectException

internal interface DevModuleListener {
    fun mqttDeviceConnected()
    fun mqttDeviceConnectFailed(error: GizConnectException)
}
