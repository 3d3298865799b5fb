/*
 * Keeps at most one MQTT service per host and port, reusing it when the options are equal and
 * destroying and replacing it when they differ. Each registered service gets a connection-state
 * collector. Whenever that collector reports connected, the manager subscribes to the client's
 * response topic and routes parsed messages either to the service's online stream or to the shared
 * bind stream. Every map access is synchronized on the object. initialize must run before any
 * registration, because the job and scope are lateinit.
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
 * MQTT 服务生命周期管理器。
 *
 * 负责按 serviceHost + servicePort 注册、复用与释放 mqttv3 服务，并维护服务级订阅、连接状态与唤醒。
 */
object MqttServiceManager {

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var managerJob: Job
    private lateinit var managerScope: CoroutineScope

    /**
     * Keyed only by host and port, so credentials never create a second entry.
     */
    private val mqttServiceMap = mutableMapOf<ServiceKey, MqttServiceImpl>()
    /**
     * Holds the topic collector for a key, and only while that service is connected.
     */
    private val serviceTopicJobMap = mutableMapOf<ServiceKey, Job>()
    private val serviceConnectionJobMap = mutableMapOf<ServiceKey, Job>()

    /** 绑定与解绑事件流 */
    internal val bindEventStream: MutableStateFlow<Pair<String, Boolean>> = MutableStateFlow("" to false)

    /**
     * @param parentJob 使用mqttServiceManager的lifecycle的SupervisorJob，协程异常隔离并且随着父Job取消
     */
    internal fun initialize(parentJob: Job) {
        managerJob = SupervisorJob(parentJob)
        managerScope = CoroutineScope(managerJob)
    }


    /**
     * 注册 MqttService。
     */
    @Synchronized
    fun registerMqttService(options: MqttServiceOptions): MqttService {
        val key = options.toServiceKey()
        val current = mqttServiceMap[key]
        // Data class equality compares all four fields, so the same host and port with a new
        // password is treated as a change and rebuilds the service.
        if (current != null && current.options == options) {
            return current
        }
        if (current != null) {
            // The old instance is released first, so its collectors and connection are gone before
            // the new one takes the key.
            releaseServiceLocked(key, current)
        }
        GizLog.logger.i("[MQTT-MGR] Register ${key.host}:${key.port}")
        val service = MqttServiceImpl(managerJob, options)
        mqttServiceMap[key] = service
        observeConnectionStateLocked(key, service)
        service.connect()
        return service
    }

    /**
     * 注销当前服务
     */
    @Synchronized
    fun deregisterMqttService(options: MqttServiceOptions) {
        val key = options.toServiceKey()
        val current = mqttServiceMap[key] ?: return
        // A call whose options differ from the registered ones is ignored, so stale credentials
        // cannot tear down the current service.
        if (current.options != options) {
            return
        }
        releaseServiceLocked(key, current)
    }

    /** 释放全部已注册的服务 */
    @Synchronized
    internal fun deregister() {
        // Iterates over a copy because releaseServiceLocked removes entries, which would otherwise
        // throw ConcurrentModificationException.
        mqttServiceMap.toMap().forEach { (key, service) ->
            releaseServiceLocked(key, service)
        }
    }

    private data class ServiceKey(
        val host: String,
        val port: Int,
    )


    private fun observeConnectionStateLocked(key: ServiceKey, service: MqttServiceImpl) {
        serviceConnectionJobMap.remove(key)?.cancel()
        val job = service.subscribeConnectionState()
            .onEach { connected -> handleConnectionState(key, service, connected) }
            .launchIn(managerScope)
        serviceConnectionJobMap[key] = job
    }

    /**
     * Synchronized because it runs from managerScope collectors, concurrently with register and
     * deregister calls.
     */
    @Synchronized
    private fun handleConnectionState(key: ServiceKey, service: MqttServiceImpl, connected: Boolean) {
        // The identity check drops late events from an instance that was already replaced or
        // released.
        if (mqttServiceMap[key] !== service) {
            return
        }
        if (!connected) {
            serviceTopicJobMap.remove(key)?.cancel()
            return
        }
        // For clientID "abc" the topic is "ser2cli_res/abc/#", and the wildcard covers every
        // subtopic.
        val topic = "ser2cli_res/${service.clientID}/#"
        // The previous collector is cancelled first, so repeated reconnects never stack duplicate
        // handlers.
        serviceTopicJobMap.remove(key)?.cancel()
        val subscribeFlow = service.subscribe(topic, 0, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                GizLog.logger.i("[MQTT-MGR] Subscribed $topic")
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                GizLog.logger.e(exception, "[MQTT-MGR] Failed to subscribe $topic")
            }
        })
        // BaseParser only selects the command, and the matching parser then reads the full
        // payload. Any other command is ignored. A failure is logged and the collector keeps
        // running.
        val job = subscribeFlow.onEach { (messageTopic, payload) ->
            try {
                val parser = BaseParser()
                parser.parse(payload)
                when (parser.cmd) {
                    // 设备上下线通知
                    DeviceCommandConstant.CONNECTION_STATE.commandCode -> {
                        val onlineParse = SerOnlineParse()
                        onlineParse.parse(payload)
                        service.onlineEmitStream.tryEmit(onlineParse.mac to onlineParse.isOnline)
                    }

                    // 设备绑定/解绑通知
                    DeviceCommandConstant.DEVICE_BINDING_STATE.commandCode -> {
                        val bindParse = SerBindParse()
                        bindParse.parse(payload)
                        bindEventStream.value = bindParse.did to bindParse.isBind
                        // Each bind or unbind event also refreshes the bound device list.
                        GizSDKManager.refreshBoundDeviceList()
                    }
                }
            } catch (error: Throwable) {
                GizLog.logger.e(error, "[MQTT-MGR] Invalid service message from $messageTopic")
            }
        }.launchIn(managerScope)
        serviceTopicJobMap[key] = job
    }

    /** 前台唤醒 */
    @Synchronized
    internal fun onAppForeground() {
        mqttServiceMap.values.toList().forEach { impl ->
            impl.wakeUpIfNeeded()
        }
    }

    private fun releaseServiceLocked(key: ServiceKey, service: MqttServiceImpl) {
        // The key is removed only if it still maps to this instance, so the service that now owns
        // it is left alone.
        if (mqttServiceMap[key] === service) {
            mqttServiceMap.remove(key)
        }
        serviceConnectionJobMap.remove(key)?.cancel()
        serviceTopicJobMap.remove(key)?.cancel()
        service.destroy()
    }

    private fun MqttServiceOptions.toServiceKey(): ServiceKey {
        return ServiceKey(host = serviceHost, port = servicePort)
    }
}
