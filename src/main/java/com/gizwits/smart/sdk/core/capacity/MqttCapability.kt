/*
 * Adds a nullable MQTT module profile to the base contract, read directly or observed.
 */
package com.gizwits.smart.sdk.core.capacity

import com.gizwits.smart.sdk.common.GizMQTTModuleProfile
import kotlinx.coroutines.flow.StateFlow

interface MqttCapability : BaseCapability {
    val moduleProfile: GizMQTTModuleProfile?
    fun subscribeModuleProfile(): StateFlow<GizMQTTModuleProfile?>

}
