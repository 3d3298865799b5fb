/*
 * Declares the MQTT connection contract: connection state as a StateFlow or a plain value, topic
 * subscribe and unsubscribe, publishing, and a stream of online-status changes.
 */
package com.gizwits.smart.sdk.mqtt

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import org.eclipse.paho.client.mqttv3.IMqttActionListener

/**
 * mqtt服务
 */
interface MqttService {

    fun subscribeConnectionState(): StateFlow<Boolean>

    val currentClientID: String


    /**
     * Failure comes back as a returned Throwable rather than as a thrown exception, so callers
     * must check it.
     */
    suspend fun publish(topic: String, payload: ByteArray): Throwable?

    fun unsubscribe(topicFilter: String)

    /**
     * Messages arrive as topic and payload pairs.
     */
    fun subscribe(topicFilter: String, qos: Int, callback: IMqttActionListener?): Flow<Pair<String, ByteArray>>

    fun subscribeOnlineEmit(): SharedFlow<Pair<String, Boolean>>

    val connectionState: Boolean

    val clientID: String

    fun connectionDiagnostics(): String

}
