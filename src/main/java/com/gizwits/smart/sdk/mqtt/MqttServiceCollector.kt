/*
 * The two steps of a device handler's MQTT service stream: mqttServiceCombiner pairs the latest
 * user token with the latest module profile, and mqttServiceCollector hands each pair to a new
 * MqttSetupBlock for that handler.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.common.GizMQTTModuleProfile
import com.gizwits.smart.sdk.core.data.model.UserToken

internal fun mqttServiceCombiner(): suspend (UserToken?, GizMQTTModuleProfile?) -> Pair<UserToken?, GizMQTTModuleProfile?> =
    { userToken, moduleProfile -> Pair(userToken, moduleProfile) }

internal fun mqttServiceCollector(handler: GizMqttBaseDeviceHandler): suspend (Pair<UserToken?, GizMQTTModuleProfile?>) -> Unit =
    { tokenProfile -> MqttSetupBlock(handler).run(tokenProfile) }
