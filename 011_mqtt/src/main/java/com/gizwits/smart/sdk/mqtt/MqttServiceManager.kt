/*
 * Keeps one MQTT service per server host, reusing it while its options are unchanged and replacing
 * it when they differ. Each service gets a forwarding job on its connection-state flow; every
 * connected state starts a fresh subscription to that client's response topic, and every
 * disconnect cancels it. Incoming messages are routed by command code, either into the service's
 * online stream or into the shared bind stream, which also triggers a refresh of the bound device
 * list. All map changes happen under the object's monitor, so initialize must run first to set up
 * the lateinit job and scope.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstant
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.mqtt.parser.SerBindParse
import com.gizwits.smart.sdk.mqtt.parser.SerOnlineParse
import com.gizwits.smart.sdk.parser.BaseParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

/**
 * MQTT service manager.
 *
 * Maintains MQTT connections per service host and provides shared instances.
 */
object MqttServiceManager {

    /**
     * Being a StateFlow, it holds only the latest value and does not re-emit a value equal to the
     * current one, so two identical bind events in a row reach collectors once.
     */
    private val bindEventStream = MutableStateFlow(Pair("", false))

    /**
     * Hands out the mutable flow itself, so internal callers can also set its value.
     */
    internal fun getBindEventStream(): MutableStateFlow<Pair<String, Boolean>> {
        return bindEventStream
    }

    /** All registered MQTT services, keyed by serverHost */
    private val mqttServiceMap: MutableMap<String, MqttServiceImpl> = mutableMapOf()

    /** Lifecycle of manager, a supervisor child of the parent job */
    private lateinit var managerJob: Job

    /** CoroutineScope of manager, bound to managerJob */
    private lateinit var managerScope: CoroutineScope

    /** Per-service topic subscription jobs, tied to their service connection state */
    private val serviceTopicJobMap: MutableMap<String, Job> = mutableMapOf()

    /** Per-service connection-state forwarding jobs */
    private val serviceConnectionJobMap: MutableMap<String, Job> = mutableMapOf()

    /** Initialize with a parent job */
    internal fun initialize(parentJob: Job) {
        // A SupervisorJob keeps one failing child from cancelling its siblings, while cancelling
        // parentJob still cancels every job launched in managerScope.
        this.managerJob = SupervisorJob(parentJob)
        this.managerScope = CoroutineScope(managerJob)
        GizLog.logger.i("[MQTT-MGR] MQTT service manager initialized")
    }

    /**
     * Register or reuse an MQTT service.
     *
     * @param options MQTT service options
     * @return MqttService instance
     */
    @Synchronized
    fun registerMqttService(options: MqttServiceOptions): MqttService {
        val host = options.serviceHost
        val port = options.servicePort

        // Reuse existing service only when runtime configuration is unchanged.
        val existing = mqttServiceMap[host]
        if (existing != null) {
            // Data-class equality compares host, port, username and password, so a change in any
            // one of them forces a replacement.
            if (existing.options == options) {
                GizLog.logger.d("[MQTT-MGR] Reusing existing MQTT service for host=$host, clientID=${existing.clientID}")
                return existing
            }

            GizLog.logger.i("[MQTT-MGR] MQTT options changed for host=$host, replacing clientID=${existing.clientID}")
            // Frees the old instance's jobs and connection before a new service takes the same
            // host key.
            releaseServiceLocked(host, existing)
        }

        // Create a new service
        GizLog.logger.i("[MQTT-MGR] Creating new MQTT service for host=$host:$port")

        val mqttService = MqttServiceImpl(
            parentJob = managerJob,
            options = options,
        )
        // The map entry must exist before observing starts, because handleConnectionState drops
        // events from any instance that is not the one currently mapped.
        mqttServiceMap[host] = mqttService
        observeConnectionStateLocked(host, mqttService)
        mqttService.connect()

        GizLog.logger.i("[MQTT-MGR] MQTT service registered for host=$host, clientID=${mqttService.clientID}")
        return mqttService
    }

    /**
     * Keep forwarding and topic subscription jobs tied to the same service
     * instance. Each connected state owns a fresh subscription job.
     */
    private fun observeConnectionStateLocked(host: String, mqttService: MqttServiceImpl) {
        // Cancels any forwarding job left for this host, so that only one forwarder per host
        // exists.
        serviceConnectionJobMap.remove(host)?.cancel()

        val forwardingJob = mqttService.subscribeConnectionState()
            .onEach { isConnected ->
                handleConnectionState(
                    host = host,
                    mqttService = mqttService,
                    isConnected = isConnected,
                )
            }
            .launchIn(managerScope)
        serviceConnectionJobMap[host] = forwardingJob
    }

    /**
     * Shares the object's monitor with register and deregister, so state handling never
     * interleaves with map changes.
     */
    @Synchronized
    private fun handleConnectionState(
        host: String,
        mqttService: MqttServiceImpl,
        isConnected: Boolean,
    ) {
        // Ignores late events from a service that has already been replaced or released.
        if (mqttServiceMap[host] !== mqttService) {
            return
        }

        if (!isConnected) {
            // The subscription job is dropped on disconnect and a fresh one is created on the next
            // connected state.
            serviceTopicJobMap.remove(host)?.cancel()
            GizLog.logger.w("[MQTT-MGR][$host] MQTT disconnected, service topic subscription will be re-established on reconnect")
            return
        }

        val clientId = mqttService.clientID
        // For clientID "abc" this gives "ser2cli_res/abc/#"; the MQTT wildcard "#" matches every
        // subtopic below it.
        val serviceToAppTopic = "ser2cli_res/${clientId}/#"
        GizLog.logger.i("[MQTT-MGR][$host] MQTT connected, subscribing service topic: $serviceToAppTopic")

        // Repeated connected states would otherwise leave two collectors on the same topic.
        serviceTopicJobMap.remove(host)?.cancel()
        val topicJob = mqttService.subscribe(
            topicFilter = serviceToAppTopic,
            qos = 0,
            callback = object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    // Uses the captured clientId when the token or its client is null.
                    val subClientId = asyncActionToken?.client?.clientId ?: clientId
                    GizLog.logger.i("[MQTT-MGR][$host] Subscribe serviceToAppTopic SUCCESS: $serviceToAppTopic (clientID=$subClientId)")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    val subClientId = asyncActionToken?.client?.clientId ?: clientId
                    GizLog.logger.e("[MQTT-MGR][$host] Subscribe serviceToAppTopic FAILED: $serviceToAppTopic (clientID=$subClientId)", exception)
                }
            },
        ).onEach { (topic, payload) ->
            GizLog.logger.d("[MQTT-MGR][$host] Received service message: topic=$topic, payloadLen=${payload.size}")

            // The generic parse only supplies cmd for dispatch; the matching parser then reads the
            // same payload again.
            val parser = BaseParser()
            parser.parse(payload)

            when (parser.cmd) {
                DeviceCommandConstant.CONNECTION_STATE.commandCode -> {
                    // A parse failure in an online event is logged rather than thrown, so later
                    // messages are still collected.
                    runCatching {
                        val serOnlineParse = SerOnlineParse()
                        serOnlineParse.parse(payload)
                        GizLog.logger.i("[MQTT-MGR][$host] Device online/offline event: mac=${serOnlineParse.mac}, isOnline=${serOnlineParse.isOnline}")
                        mqttService.onlineEmitStream.tryEmit(
                            Pair(serOnlineParse.mac, serOnlineParse.isOnline),
                        )
                    }.onFailure {
                        GizLog.logger.e(it, "[MQTT-MGR][$host] Failed to parse online event from topic=$topic")
                    }
                }

                DeviceCommandConstant.DEVICE_BINDING_STATE.commandCode -> {
                    val serBindParse = SerBindParse()
                    serBindParse.parse(payload)
                    // Publishes the did and bind flag before the device list refresh that follows.
                    bindEventStream.value = Pair(serBindParse.did, serBindParse.isBind)
                    GizLog.logger.i("[MQTT-MGR][$host] Device binding event: did=${serBindParse.did}, isBind=${serBindParse.isBind}")
                    GizSDKManager.refreshBoundDeviceList()
                }

                else -> {}
            }
        }.launchIn(managerScope)
        // Stored so that a disconnect, a later connect or a release can cancel it.
        serviceTopicJobMap[host] = topicJob
    }

    /**
     * Wake up persistent MQTT sockets after returning to foreground.
     */
    @Synchronized
    internal fun onAppForeground() {
        if (mqttServiceMap.isEmpty()) return
        GizLog.logger.d("[MQTT-MGR] App foreground signal received, checking ${mqttServiceMap.size} service(s)")
        // Each service decides for itself whether it needs waking.
        mqttServiceMap.values.forEach { it.wakeUpIfNeeded() }
    }

    /**
     * Deregister the MQTT service for the host only if its options match;
     * a deregister for a service that has since been replaced is ignored.
     */
    @Synchronized
    fun deregisterMqttService(options: MqttServiceOptions) {
        val host = options.serviceHost
        GizLog.logger.i("[MQTT-MGR] Deregistering MQTT service for host=$host")
        val mqttService = mqttServiceMap[host] ?: return
        // If a host was re-registered with new options, a deregister carrying the old options
        // leaves the newer service running.
        if (mqttService.options != options) {
            GizLog.logger.d("[MQTT-MGR] Ignoring stale deregister for host=$host, clientID=${mqttService.clientID}")
            return
        }
        releaseServiceLocked(host, mqttService)
    }

    /**
     * Deregister all MQTT services
     */
    @Synchronized
    internal fun deregister() {
        GizLog.logger.i("[MQTT-MGR] Full deregister called, clearing ${mqttServiceMap.size} service(s)")
        // Copy the map to avoid concurrency modification
        val serviceMapCopy = mqttServiceMap.toMap()

        serviceMapCopy.forEach { (host, mqttService) ->
            releaseServiceLocked(host, mqttService)
        }
    }

    private fun releaseServiceLocked(host: String, mqttService: MqttServiceImpl) {
        // Removes the entry only if it still points at this instance, which protects a service
        // that has since been registered for the same host.
        if (mqttServiceMap[host] === mqttService) {
            mqttServiceMap.remove(host)
        }
        // The jobs are cancelled before disconnecting, so no further state or message events are
        // handled for this instance.
        serviceConnectionJobMap.remove(host)?.cancel()
        serviceTopicJobMap.remove(host)?.cancel()
        mqttService.disConnect()
        mqttService.destroy()
        GizLog.logger.d("[MQTT-MGR] Deregistered host=$host, clientID=${mqttService.clientID}")
    }
}
