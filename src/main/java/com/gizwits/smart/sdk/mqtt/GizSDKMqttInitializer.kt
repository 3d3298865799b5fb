/*
 * Hooks the MQTT module into androidx.startup so that it runs only after GizSDKInitializer, then
 * starts MqttServiceManager under the SDK's root job before initializing GizMqttModuleFactory with
 * the context.
 */
package com.gizwits.smart.sdk.mqtt

import android.content.Context

import androidx.startup.Initializer

import com.gizwits.smart.sdk.GizSDKInitializer
import com.gizwits.smart.sdk.GizSDKManagerImpl

class GizSDKMqttInitializer : Initializer<Unit> {

    override fun create(context: Context) {
        MqttServiceManager.initialize(GizSDKManagerImpl.rootJob)
        GizMqttModuleFactory.initialize(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(
            GizSDKInitializer::class.java
        )
}
