package com.gizwits.smart.sdk.mqtt

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttException

/**
 * Subscribe form with result lambdas. Collecting the returned flow subscribes [topicFilter] and
 * passes its messages on; when the broker answers, [onSuccess] gets the granted topic filters, or
 * [onFailure] the error (the flow then ends). Both run in the collecting coroutine's scope, so
 * coroutines they launch end with the collection.
 */
internal fun MqttService.subscribe(
    topicFilter: String,
    qos: Int,
    onSuccess: suspend CoroutineScope.(List<String>) -> Unit,
    onFailure: suspend CoroutineScope.(Throwable) -> Unit,
): Flow<Pair<String, ByteArray>> = channelFlow {
    val answer = CompletableDeferred<Result<List<String>>>()
    val messages = subscribe(topicFilter, qos, object : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken?) {
            answer.complete(Result.success(asyncActionToken?.topics?.toList().orEmpty()))
        }

        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
            answer.complete(Result.failure(exception ?: MqttException(MqttException.REASON_CODE_CLIENT_EXCEPTION.toInt())))
        }
    })
    val forwardJob = launch(start = CoroutineStart.UNDISPATCHED) { messages.collect { send(it) } }
    answer.await().fold({ onSuccess(it) }, { forwardJob.cancel(); onFailure(it) })
}
