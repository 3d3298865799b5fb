package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.log.GizLog
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttServiceImpl(parentJob: Job, val options: MqttServiceOptions) : MqttService {
    private val serviceJob = SupervisorJob(parentJob)
    private val serviceScope = CoroutineScope(serviceJob)

    companion object {
        private const val KEEP_ALIVE_SECONDS = 8
        private const val CONNECT_TIMEOUT_SECONDS = 10
        private const val RECONNECT_INITIAL_DELAY_MS = 1000L
        private const val RECONNECT_MAX_DELAY_MS = 6000L
        // Interval of the periodic connection health check
        private const val WATCHDOG_INTERVAL_MS = 15000L
    }

    // Random MQTT client ID, regenerated for every new client
    override var clientID: String = genClientID()
    private fun genClientID(): String {
        var clientID = "usr"
        clientID += UUID.randomUUID().toString().replace("-", "").substring(0, 19)
        return clientID.lowercase()
    }

    override val currentClientID: String
        get() = clientID

    private val serviceUri = "tcp://${options.serviceHost}:${options.servicePort}"

    @Volatile
    private var mqttClient: MqttAsyncClient? = null

    // Whether auto-reconnect is enabled (false after user explicitly disconnects)
    @Volatile
    private var allowAutoReconnect: Boolean = true

    /**
     * True while a connection attempt is in progress.
     */
    @Volatile
    private var isStartConnection: Boolean = false

    // Tracks the current connection attempt job
    private var connectServiceJob: Job? = null

    // Manager for scheduled reconnect tasks
    private var reconnectJob: Job? = null
    private var reconnectAttempt = 0

    // Periodic connection health check
    private var watchdogJob: Job? = null

    // 连接状态流
    private val connectionStateStream = MutableStateFlow(false)

    // MQTT online emit 流
    internal val onlineEmitStream = MutableSharedFlow<Pair<String, Boolean>>(
        replay = 0, extraBufferCapacity = 16
    )

    init {
        initMqtt()
        startConnectionWatchdog()
    }

    // A watchdog that every WATCHDOG_INTERVAL_MS:
    //   1. Detects if the client is down while no connect or reconnect is pending
    //   2. Schedules a reconnect in that case
    private fun startConnectionWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = serviceScope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(WATCHDOG_INTERVAL_MS)
                if (allowAutoReconnect && !connectionStateStream.value && !isStartConnection) {
                    // Only schedule when no reconnect task is running, to avoid duplicate attempts.
                    if (reconnectJob?.isActive != true) {
                        GizLog.logger.w(
                            "[MQTT-SVC][$serviceUri] watchdog: connection down with no pending reconnect, forcing reconnect. diag=[${connectionDiagnostics()}]"
                        )
                        scheduleReconnect("watchdog")
                    }
                    // If reconnectJob is still active, let it continue running.
                }
            }
        }
    }

    fun initMqtt() {
        val newClientID = genClientID()
        GizLog.logger.d("[MQTT-SVC][$serviceUri] Initializing MQTT client, new clientID=$newClientID")
        clientID = newClientID
        connectServiceJob?.cancel()
        // Disconnect old client BEFORE creating new one
        synchronized(this) {
            // Each step on its own: a dropped client refuses disconnect but must still be closed.
            runCatching { mqttClient?.disconnect() }
            runCatching { mqttClient?.close() }
        }
        isStartConnection = false
        synchronized(this) {
            GizLog.logger.d("[MQTT-SVC][$serviceUri] Creating new MqttAsyncClient, clientID=$clientID")
            mqttClient = MqttAsyncClient(serviceUri, clientID, MemoryPersistence())
            mqttClient!!.setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    GizLog.logger.d("[MQTT-SVC][$serviceUri] connectComplete callback: reconnect=$reconnect, clientID=$clientID")
                }

                override fun connectionLost(cause: Throwable?) {
                    GizLog.logger.w("[MQTT-SVC][$serviceUri] connectionLost triggered: ${cause?.message}, clientID=$clientID")
                    connectionStateStream.tryEmit(false)
                    isStartConnection = false
                    scheduleReconnect("connectionLost")
                }

                override fun messageArrived(topic: String, message: MqttMessage) {
                    GizLog.logger.d("[MQTT-SVC][$serviceUri] messageArrived: topic=$topic, payloadLen=${message.payload.size}")
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
        }
    }

    override val connectionState: Boolean
        get() = connectionStateStream.value

    /** Diagnostic snapshot of the connection state */
    override fun connectionDiagnostics(): String = buildString {
        append("allowAutoReconnect=").append(allowAutoReconnect)
        append(", clientNull=").append(mqttClient == null)
        append(", isStartConnection=").append(isStartConnection)
        append(", reconnectActive=").append(reconnectJob?.isActive ?: false)
        append(", reconnectAttempt=").append(reconnectAttempt)
        append(", connState=").append(connectionStateStream.value)
        append(", clientID=").append(clientID)
    }

    fun connect() {
        GizLog.logger.i("[MQTT-SVC][$serviceUri] Starting MQTT connect, clientID=$clientID")
        allowAutoReconnect = true
        // If it has already been started, prevent duplication to avoid complex situations
        if (isStartConnection) {
            GizLog.logger.d("[MQTT-SVC][$serviceUri] Already connecting, ignoring duplicate connect call")
            return
        }
        isStartConnection = true
        // Cancel the previous coroutine job first
        try {
            connectServiceJob?.cancel()
        } catch (_: Exception) {
        }
        connectServiceJob = serviceScope.launch(Dispatchers.IO) {
            val capturedClient = mqttClient
            val mqttConnectionOptions = MqttConnectOptions().apply {
                options.username?.let { userName = it }
                options.password?.let { password = it.toCharArray() }
                isAutomaticReconnect = false
                isCleanSession = true
                maxReconnectDelay = 1000
                keepAliveInterval = KEEP_ALIVE_SECONDS
                connectionTimeout = CONNECT_TIMEOUT_SECONDS
            }
            // Success and failure both resume the continuation exactly once.
            val isSuccess = suspendCancellableCoroutine<Boolean> { cont ->
                if (capturedClient == null) {
                    GizLog.logger.e("[MQTT-SVC][$serviceUri] mqttClient is null, cannot connect, will reconnect")
                    connectionStateStream.tryEmit(false)
                    isStartConnection = false
                    cont.resume(false)
                    return@suspendCancellableCoroutine
                }
                try {
                    capturedClient.connect(mqttConnectionOptions, null, object : IMqttActionListener {
                        override fun onSuccess(token: IMqttToken?) {
                            val clientId = token?.client?.clientId ?: clientID
                            GizLog.logger.i("[MQTT-SVC][$serviceUri] MQTT connect SUCCESS, clientID=$clientId")
                            connectionStateStream.tryEmit(true)
                            isStartConnection = false
                            resetReconnectState()
                            cont.resume(true) { }
                        }

                        override fun onFailure(token: IMqttToken?, e: Throwable?) {
                            val clientId = token?.client?.clientId ?: clientID
                            GizLog.logger.e("[MQTT-SVC][$serviceUri] MQTT connect FAILED, clientID=$clientId", e ?: Throwable())
                            connectionStateStream.tryEmit(false)
                            isStartConnection = false
                            cont.resume(false)
                        }
                    })
                } catch (e: Exception) {
                    // Catch exceptions thrown directly by paho.mqtt (e.g., MqttException);
                    // otherwise isStartConnection would stay true.
                    GizLog.logger.e(e, "[MQTT-SVC][$serviceUri] MQTT connect threw exception")
                    connectionStateStream.tryEmit(false)
                    isStartConnection = false
                    cont.resume(false)
                }
            }
            // Connection failures only trigger reconnect.
            // Duplicate reconnects are avoided by the reconnectJob isActive check in scheduleReconnect().
            if (!isSuccess) {
                scheduleReconnect("connectFailure")
            }
            // Wait until this job is canceled, then disconnect the captured MQTT client.
            try {
                awaitCancellation()
            } catch (e: CancellationException) {
                withContext(NonCancellable) {
                    try {
                        capturedClient?.disconnect()
                    } catch (_: Exception) {
                    }
                    connectionStateStream.tryEmit(false)
                    GizLog.logger.i("[MQTT-SVC][$serviceUri] MQTT client disconnected (job cancelled), clientID=$clientID")
                }
            }
        }
    }

    fun disConnect() {
        val prevState = connectionStateStream.value
        GizLog.logger.i("[MQTT-SVC][$serviceUri] Disabling auto-reconnect and disconnecting, wasConnected=$prevState")
        allowAutoReconnect = false

        watchdogJob?.cancel()

        // The reconnection task that has not yet started should be canceled first to prevent callbacks from being triggered again after disconnect.
        reconnectJob?.cancel()
        connectServiceJob?.cancel()

        // Disconnect and close the current client
        val client = mqttClient
        runCatching {
            if (client != null && client.isConnected) {
                client.disconnect()
            }
        }.onFailure { GizLog.logger.w("[MQTT-SVC][$serviceUri] MQTT disconnect cleanup failed: ${it.message}") }
        runCatching { client?.close() }
            .onFailure { GizLog.logger.w("[MQTT-SVC][$serviceUri] MQTT close cleanup failed: ${it.message}") }

        resetReconnectState()
        connectionStateStream.tryEmit(false)
        isStartConnection = false
    }

    fun destroy() {
        GizLog.logger.d("[MQTT-SVC][$serviceUri] Destroying MQTT client reference, clientID=$clientID")
        // Disconnects and closes the client, which frees its threads, before the reference goes.
        disConnect()
        synchronized(this) {
            mqttClient = null
        }
        serviceJob.cancel()
    }

    fun wakeUpIfNeeded() {
        if (shouldForceReconnectOnResume(
                allowAutoReconnect,
                connectionStateStream.value,
                isStartConnection,
            )
        ) {
            GizLog.logger.i(
                "[MQTT-SVC][$serviceUri] App resumed, forcing immediate reconnect instead of waiting for pending timer. diag=[${connectionDiagnostics()}]"
            )
            // App comes to foreground: cancel any pending reconnect job first,
            // then directly call initMqtt()+connect() to actively establish a new connection attempt.
            reconnectJob?.cancel()
            reconnectJob = null
            reconnectAttempt = 0
            reconnectJob = serviceScope.launch(Dispatchers.IO) {
                initMqtt()
                connect()
            }
        }
    }

    /** Clear the reconnection state (including the pending coroutine job) */
    private fun resetReconnectState() {
        reconnectAttempt = 0
        reconnectJob?.cancel()
        reconnectJob = null
    }

    // Schedule a reconnection attempt.
    // After connection loss or a connect failure, this method is called to schedule a reconnection.
    // Only one reconnection task is allowed at a time (checked via reconnectJob).
    // The reconnection interval uses exponential backoff with a maximum of RECONNECT_MAX_DELAY_MS (6 seconds).
    // Reconnection tasks are running in the serviceScope.
    private fun scheduleReconnect(reason: String) {
        if (!allowAutoReconnect) {
            GizLog.logger.d("[MQTT-SVC][$serviceUri] Skipping reconnect: auto-reconnect disabled (reason=$reason)")
            return
        }
        if (reconnectJob?.isActive == true) {
            GizLog.logger.d("[MQTT-SVC][$serviceUri] Reconnect already scheduled, skipping duplicate")
            return
        }
        reconnectAttempt += 1
        val delayMs = minOf(
            RECONNECT_INITIAL_DELAY_MS * (1L shl (reconnectAttempt - 1).coerceIn(0, 30)), RECONNECT_MAX_DELAY_MS
        )
        GizLog.logger.i("[MQTT-SVC][$serviceUri] Scheduling reconnect attempt=$reconnectAttempt, delay=${delayMs}ms, reason=$reason")
        reconnectJob = serviceScope.launch(Dispatchers.IO) {
            delay(delayMs)
            if (allowAutoReconnect && isActive) {
                GizLog.logger.i("[MQTT-SVC][$serviceUri] Attempting reconnect (attempt=$reconnectAttempt)...")
                // Rebuild the MQTT client before reconnecting.
                initMqtt()
                connect()
            } else {
                GizLog.logger.d("[MQTT-SVC][$serviceUri] Reconnect cancelled due to user disconnect or scope ending")
            }
        }
    }

    override fun subscribeConnectionState(): StateFlow<Boolean> = connectionStateStream.asStateFlow()

    override fun subscribeOnlineEmit(): SharedFlow<Pair<String, Boolean>> = onlineEmitStream.asSharedFlow()

    override fun subscribe(
        topicFilter: String, qos: Int, callback: IMqttActionListener?
    ): Flow<Pair<String, ByteArray>> {
        // Unbounded, so messages that come before the collector or faster than it are kept.
        val messageStream = Channel<Pair<String, ByteArray>>(Channel.UNLIMITED)
        val messageListener = IMqttMessageListener { topic, message ->
            GizLog.logger.d("[MQTT-SVC][$serviceUri] Message received on topic=$topic, payloadLen=${message.payload.size}")
            messageStream.trySend(topic to message.payload)
        }
        GizLog.logger.d("[MQTT-SVC][$serviceUri] Subscribing topic=$topicFilter, qos=$qos, clientID=$clientID")
        synchronized(this) {
            // Subscribing only works on a connected client
            if (mqttClient != null && mqttClient!!.isConnected) {
                runCatching {
                    mqttClient!!.subscribe(
                        topicFilter, qos, null, callback, messageListener
                    )
                }.onFailure { e ->
                    GizLog.logger.e(e, "[MQTT-SVC][$serviceUri] Failed to subscribe topic=$topicFilter")
                }
            } else {
                GizLog.logger.w("[MQTT-SVC][$serviceUri] Cannot subscribe topic=$topicFilter: MQTT not connected")
            }
        }
        return messageStream.consumeAsFlow()
    }

    override fun unsubscribe(topicFilter: String) {
        synchronized(this) {
            if (mqttClient != null && mqttClient!!.isConnected) {
                GizLog.logger.d("[MQTT-SVC][$serviceUri] Unsubscribing topic=$topicFilter, clientID=$clientID")
                runCatching {
                    mqttClient!!.unsubscribe(topicFilter)
                }.onFailure { e ->
                    GizLog.logger.e(e, "[MQTT-SVC][$serviceUri] Failed to unsubscribe topic=$topicFilter")
                }
            } else {
                GizLog.logger.w("[MQTT-SVC][$serviceUri] Cannot unsubscribe topic=$topicFilter: MQTT not connected")
            }
        }
    }

    override suspend fun publish(topic: String, payload: ByteArray): Throwable? {
        return suspendCancellableCoroutine { cont ->
            runCatching {
                if (mqttClient != null && mqttClient!!.isConnected) {
                    val message = MqttMessage(payload)
                    GizLog.logger.d("[MQTT-SVC][$serviceUri] Publishing to topic=$topic, payloadLen=${payload.size}, clientID=$clientID")
                    mqttClient!!.publish(topic, message, null, object : IMqttActionListener {
                        override fun onSuccess(asyncActionToken: IMqttToken?) {
                            cont.resume(null)
                        }

                        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                            cont.resume(exception)
                        }
                    })
                } else {
                    GizLog.logger.w("[MQTT-SVC][$serviceUri] Cannot publish to topic=$topic: MQTT not connected")
                    cont.resume(IllegalStateException("MQTT not connected"))
                }
            }.onFailure { error ->
                GizLog.logger.e(error, "[MQTT-SVC][$serviceUri] Publish threw exception for topic=$topic")
                cont.resume(error)
            }
        }
    }
}
