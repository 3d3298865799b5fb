/*
 * Wraps a Paho MqttAsyncClient so the SDK can hold one broker connection, reconnect it itself, and
 * subscribe and publish with coroutines. Construction runs initMqtt, which builds a new client
 * with a new random client ID. connect then launches a coroutine that opens the connection and
 * waits until it is cancelled, disconnecting when it is. Connect failures and lost connections go
 * to scheduleReconnect, which waits with backoff and then rebuilds the client and connects again,
 * unless disConnect has turned auto reconnect off. Connection state is published as a StateFlow,
 * subscribe turns incoming messages into a Flow, and publish suspends until the broker's reply.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttServiceImpl(
    parentJob: Job,
    val options: MqttServiceOptions
) : MqttService {

    /**
     * A child of parentJob, so cancelling the parent stops connect and reconnect jobs; as a
     * supervisor, one failed child does not cancel its siblings.
     */
    private val serviceJob = SupervisorJob(parentJob)
    private val serviceScope = CoroutineScope(serviceJob)

    override var clientID = genClientID()
    private val serviceUri: String = "tcp://${options.serviceHost}:${options.servicePort}"
    private var mqttClient: MqttAsyncClient? = null
    /**
     * connect sets this to true and disConnect sets it to false; scheduleReconnect checks it
     * before scheduling and again after the delay.
     */
    private var allowAutoReconnect = true
    /**
     * Stops connect from starting a second attempt while one is in flight; the success, failure,
     * lost-connection, initMqtt and disConnect paths clear it.
     */
    private var isStartConnection = false
    private var connectServiceJob: Job? = null
    private var reconnectJob: Job? = null
    /**
     * Counts retries since the last success or reset, and sets the backoff delay.
     */
    private var reconnectAttempt = 0
    companion object {
        private const val KEEP_ALIVE_SECONDS = 8
        private const val RECONNECT_INITIAL_DELAY_MS = 1000L
        private const val RECONNECT_MAX_DELAY_MS = 6000L
    }

    private fun genClientID(): String {
        // Gives "usr" plus the first 19 hex characters of a dashless UUID, 22 lowercase characters
        // in all.
        return "usr" + UUID.randomUUID().toString().replace("-", "").substring(0, 19).lowercase(Locale.ROOT)
    }

    override val currentClientID: String
        get() = clientID

    /**
     * Replaces the current client with a new, unconnected one under a fresh client ID; it does not
     * connect.
     */
    fun initMqtt() {
        GizLog.logger.d("run initmqtt")
        clientID = genClientID()
        connectServiceJob?.cancel()
        synchronized(this) {
            // Each step on its own: a dropped client refuses disconnect but must still be closed.
            runCatching { mqttClient?.disconnect() }
            runCatching { mqttClient?.close() }
        }
        isStartConnection = false
        // Captured so the callback logs name the ID this client was built with, even after a later
        // initMqtt changes clientID.
        val currentClientID = clientID
        synchronized(this) {
            GizLog.logger.d("serviceUri: $serviceUri, clientID: $clientID")
            mqttClient = MqttAsyncClient(
                serviceUri,
                clientID,
                MemoryPersistence()
            )
            mqttClient!!.setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    GizLog.logger.d("MQTT init success, $currentClientID")
                }

                // Paho's automatic reconnect is off, so this is the only recovery path for a
                // dropped connection.
                override fun connectionLost(cause: Throwable?) {
                    GizLog.logger.d("MQTT connect lost, $cause, clientID: $currentClientID")
                    connectionStateStream.tryEmit(false)
                    isStartConnection = false
                    scheduleReconnect("connectionLost")
                }

                // Only logs; subscribers get their messages through their own per-subscription
                // listeners.
                override fun messageArrived(topic: String, message: MqttMessage) {
                    GizLog.logger.d("recv mqtt message : $topic ${message.payload.toHexString()}")
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                }
            })
        }
    }

    /// 连接状态
    private val connectionStateStream = MutableStateFlow(false)
    override val connectionState: Boolean
        get() = connectionStateStream.value

    fun connect() {
        GizLog.logger.d("start connect mqtt")
        allowAutoReconnect = true
        // Returns early while an attempt is pending, so repeated calls do not race two connects.
        if (isStartConnection) {
            GizLog.logger.d("mqtt client is connecting")
            return
        }
        isStartConnection = true
        try {
            connectServiceJob?.cancel()
        } catch (e: Exception) {

        }
        connectServiceJob = serviceScope.launch(Dispatchers.IO) {
            val client = mqttClient
            val connectOptions = MqttConnectOptions().apply {
                options.username?.let { this.userName = it }
                options.password?.let { this.password = it.toCharArray() }
                // 配置为 false，由应用层接管重连，这样每次重连前都会先重生 clientId/MqttAsyncClient。
                isAutomaticReconnect = false
                // With a clean session the broker keeps no subscriptions across connects, so
                // callers must subscribe again after a reconnect.
                isCleanSession = true
                maxReconnectDelay = 1000
                keepAliveInterval = KEEP_ALIVE_SECONDS
            }
            // Suspends until the action listener reports success or failure, or until connect
            // throws at once.
            val connectSuccess = suspendCancellableCoroutine<Boolean> {
                try {
                    client?.connect(connectOptions, null, object : IMqttActionListener {
                        override fun onSuccess(asyncActionToken: IMqttToken?) {
                            GizLog.logger.d("mqtt connect success")
                            connectionStateStream.tryEmit(true)

                            isStartConnection = false
                            // A success resets backoff, so the next failure waits 1000 ms again.
                            resetReconnectState()
                            it.resume(true) {}
                        }

                        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                            GizLog.logger.e("mqtt connect error $exception, $serviceUri")
                            connectionStateStream.tryEmit(false)

                            isStartConnection = false
                            it.resume(false)
                        }
                    })
                } catch (err: Exception) {
                    GizLog.logger.e(err)
                    connectionStateStream.tryEmit(false)

                    isStartConnection = false
                    it.resume(false)
                }
            }
            // 连接失败时由应用层安排重连。
            if (!connectSuccess) {
                scheduleReconnect("connectFailure")
            }
            // The coroutine stays alive after connecting, so cancelling it (from initMqtt, connect
            // or disConnect) is what tears the connection down.
            try {
                awaitCancellation()
            } catch (err: CancellationException) {
                // A cancelled coroutine cannot enter withContext normally; NonCancellable lets
                // this cleanup run.
                withContext(NonCancellable) {
                    try {
                        client?.disconnect()
                    } catch (e: Exception) {

                    }
                    connectionStateStream.tryEmit(false)
                }
            }
        }
    }


    /**
     * Turns auto reconnect off first, so a connectionLost callback or a pending reconnect job
     * cannot bring the connection back.
     */
    fun disConnect() {
        allowAutoReconnect = false
        try {
            reconnectJob?.cancel()
            connectServiceJob?.cancel()
            mqttClient?.disconnect()
        } catch (e: Exception) {

        }
        // Kept apart from the try above, so close still runs when disconnect throws.
        runCatching { mqttClient?.close() }
        resetReconnectState()
        connectionStateStream.tryEmit(false)

        isStartConnection = false
    }

    fun destory() {
        disConnect()
        // With the client null, subscribe and publish take their not-connected branches.
        mqttClient = null
    }

    internal fun resetReconnectState() {
        reconnectAttempt = 0
        reconnectJob?.cancel()
        reconnectJob = null
    }

    /**
     * Backoff is 1000 ms times 2^(attempt-1), capped at 6000 ms: attempts 1, 2 and 3 wait 1000,
     * 2000 and 4000 ms, and attempt 4 and later wait 6000 ms.
     */
    internal fun scheduleReconnect(reason: String) {
        if (!allowAutoReconnect) {
            GizLog.logger.d("skip mqtt reconnect, auto reconnect disabled")
            return
        }
        // Only one reconnect waits at a time; a duplicate trigger is dropped and does not raise
        // the attempt count.
        if (reconnectJob?.isActive == true) return

        reconnectAttempt += 1
        // 限制指数，避免连续失败过多时移位与乘法溢出
        val delayMs = min(
            RECONNECT_INITIAL_DELAY_MS * (1L shl min(max(0, reconnectAttempt - 1), 30)),
            RECONNECT_MAX_DELAY_MS
        )
        GizLog.logger.d("schedule mqtt reconnect. reason: $reason delay: ${delayMs}ms host: ${options.serviceHost}")

        reconnectJob = serviceScope.launch(Dispatchers.IO) {
            delay(delayMs)
            // Checked again because disConnect may have run during the delay.
            if (!allowAutoReconnect || !isActive) return@launch

            // 每次重连都重建 mqtt client。
            initMqtt()
            // initMqtt has already cleared isStartConnection, so this connect is not refused as
            // already in progress.
            connect()
        }
    }


    /// 订阅连接状态
    override fun subscribeConnectionState(): StateFlow<Boolean> {
        return connectionStateStream.asStateFlow()
    }

    /**
     * Starts as an empty topic with false.
     */
    internal val onlineEmitStream = MutableStateFlow(Pair("", false))

    /**
     * Declared after the fields above, so they are initialized when initMqtt runs and a client
     * exists before the first connect.
     */
    init {
        initMqtt()
    }

    override fun subscribeOnlineEmit(): StateFlow<Pair<String, Boolean>> {
        return onlineEmitStream.asStateFlow()
    }

    /**
     * Subscribes only if the client is connected right now; otherwise the returned flow gets no
     * messages.
     */
    override fun subscribe(
        topicFilter: String,
        qos: Int,
        callback: IMqttActionListener?
    ): Flow<Pair<String, ByteArray>> {
        // Unbounded, so messages that come before the collector or faster than it are kept.
        val messageStream = Channel<Pair<String, ByteArray>>(Channel.UNLIMITED)
        // Paho calls this listener for messages matching this filter, and it forwards them into
        // the channel.
        val listener = IMqttMessageListener { topic, mqttMessage ->
            GizLog.logger.d("recv mqtt message : $topic ${mqttMessage.payload.toHexString()}")
            // The channel is unbounded, so trySend does not fail for lack of space.
            messageStream.trySend(Pair(topic, mqttMessage.payload))
        }
        GizLog.logger.d("订阅Topic: $topicFilter")
        synchronized(this) {
            if (mqttClient?.isConnected == true) {
                runCatching {
                    mqttClient!!.subscribe(topicFilter, qos, null, callback, listener)
                }
            } else {
                GizLog.logger.w("mqtt is not connect, cancel subscribe")
            }
        }
        // consumeAsFlow gives a flow that can be collected only once.
        return messageStream.consumeAsFlow()
    }

    override fun unsubscribe(topicFilter: String) {
        // Does nothing when the client is not connected.
        synchronized(this) {
            if (mqttClient?.isConnected == true) {
                runCatching {
                    mqttClient!!.unsubscribe(topicFilter)
                }
            }
        }
    }

    /**
     * Returns null on success or the error as a value, so callers check the result instead of
     * catching.
     */
    override suspend fun publish(topic: String, payload: ByteArray): Throwable? {
        return suspendCancellableCoroutine<Throwable?> { cont ->
            runCatching {
                if (mqttClient?.isConnected == true) {
                    val message = MqttMessage(payload)
                    mqttClient!!.publish(topic, message, null, object : IMqttActionListener {
                        override fun onSuccess(asyncActionToken: IMqttToken?) {
                            cont.resume(null)
                        }

                        override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                            cont.resume(exception)
                        }
                    })
                } else {
                    // Fails at once rather than waiting for a connection.
                    cont.resume(IllegalStateException("MQTT not connected"))
                }
            }.onFailure {
                // An exception thrown by the client's publish call is returned the same way as a
                // delivery failure.
                cont.resume(it)
            }

        }

    }


}
