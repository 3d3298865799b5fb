/*
 * Manages one device's MQTT capability. It keeps the device's module profile in a state flow and
 * combines it with the user token stream and the module-login flag to derive a capacity status of
 * OFFLINE, ONLINE or ONLINE_CONTROLLABLE. Token and profile pairs are handed, together with this
 * handler, to mqttServiceCollector from the init block; connectAsync only goes ahead once
 * mqttService and both topics are set. connect sets keepConnect, calls connectAsync, then polls
 * the login flag until CONNECT_TIMEOUT; disConnect clears the flag and unsubscribes, and
 * deregister runs disConnect before cancelling the module scope.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizMQTTModuleProfile
import com.gizwits.smart.sdk.common.combineTransformLatest
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.core.capacity.MqttCapability
import com.gizwits.smart.sdk.core.data.model.DeviceInfo
import com.gizwits.smart.sdk.core.data.model.DeviceInfoData
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.core.module.GizBaseDeviceHandler
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAProgressData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn

/** 设备模块能力 */
class GizMqttBaseDeviceHandler internal constructor(associatedDevice: GizDeviceImpl) :
    GizBaseDeviceHandler(associatedDevice), MqttCapability {


    /** 用户令牌数据流  */
    private val userTokenStream = GizUserManagerImpl.userTokenStream

    /** 是否保持连接  */
    internal var keepConnect = false

    /** 模块配置信息数据流  */
    internal val moduleProfileStream = MutableStateFlow<GizMQTTModuleProfile?>(null)

    /** 连接协程任务 - 用于取消之前的连接操作  */
    private var connectModuleJob: Job? = null

    /** 订阅协程任务  */
    internal var subscribeJob: Job? = null

    /** 设备的上行主题  */
    internal lateinit var deviceReportTopic: String

    /** 设备的应答、控制主题  */
    internal lateinit var deviceAnswerTopic: String

    /** 产品状态流  */
    private var moduleCapacityStatusStream: StateFlow<CapacityStatus> = moduleCapacityStatusStreamFunc(
        userTokenStream, moduleProfileStream, isModuleLoginStream
    )

    /** MQTT 具体服务 */
    internal var mqttService: MqttService? = null

    /** APP 发给设备的主题  */
    internal lateinit var appToDeviceTopic: String

    internal var mqttDeviceOnlineEventJob: Job? = null
    internal var mqttConnectStateEventJob: Job? = null

    /** Hears how connectAsync's report-topic subscription ended; null when nobody listens. */
    internal var devModuleListener: DevModuleListener? = null

    init {
        // Runs for the life of the module scope. collectLatest cancels the work still running for
        // an older token/profile pair as soon as a newer pair arrives, so only the latest pair is
        // handled.
        moduleScope.launch(Dispatchers.IO) {
            mqttServiceStream(userTokenStream, moduleProfileStream)
                .collectLatest(mqttServiceCollector(this@GizMqttBaseDeviceHandler))
        }
    }

    /**
     * Prefers version data fetched from the open API by MAC. The fetch is tried only when a
     * profile with a MAC exists and the device has a ProductKey attribute. If the fetch is skipped
     * or fails (getOrNull gives null), the versions come from the profile instead, and they are
     * all null when there is no profile. Either way the result is a success.
     */
    override suspend fun getDeviceInfo(): Result<DeviceInfoData> {
        val profile = moduleProfile
        // 尝试从接口获取设备版本信息
        val apiResult = profile?.mac?.takeIf {
            // Only the presence of the ProductKey attribute is checked here; the fetch itself
            // passes associatedDevice.productKey.
            associatedDevice.get(DeviceAttribute.ProductKey) != null
        }?.let { mac ->
            val productKey = associatedDevice.productKey
            openApiDataSource.fetchDeviceVersionInfo(mac, productKey)
        }?.getOrNull()

        // 构建设备信息
        val deviceInfo = apiResult?.let {
            DeviceInfo(
                it.moduleHardVersion,
                it.moduleSoftVersion,
                it.mcuHardVersion,
                it.mcuSoftVersion,
                productKey = associatedDevice.productKey
            )
        } ?: DeviceInfo(
            profile?.moduleHardVer,
            profile?.moduleSoftVer,
            profile?.mcuHardVer,
            profile?.mcuSoftVer,
            productKey = associatedDevice.productKey
        )
        // Never returns a failure; a missing profile or API error only leaves version fields null.
        return Result.success(deviceInfo)
    }

    /** 尝试重新连接设备并且进行订阅，等待模块登录直至超时。 */
    override suspend fun connect(): Result<Unit> {
        // The did, mac and product key values are used only in log tags, with "(unknown)" standing
        // in when there is no profile yet.
        val profile = moduleProfileStream.value
        val did = profile?.did ?: "(unknown)"
        val mac = profile?.mac ?: "(unknown)"
        val pk = associatedDevice.productKey

        GizLog.logger.i("[MQTT][$pk/$did/$mac] Starting connect, current isModuleLogin=${isModuleLoginStream.value}, keepConnect=${keepConnect}, capacityStatus=${subscribeStatus().value}")

        // keepConnect is set to true here and to false in disConnect; elsewhere in this class it
        // is only logged.
        keepConnect = true
        // connectAsync returns at once. The subscription result arrives later, through
        // isModuleLoginStream, from its success or failure callback.
        connectAsync()

        // 如果登录成功，返回成功
        if (isModuleLoginStream.value) {
            GizLog.logger.i("[MQTT][$pk/$did/$mac] Already logged in, connect returned success")
            return Result.success(Unit)
        }

        // withTimeoutOrNull gives null on timeout and Unit when the loop ends normally, so the
        // null check below separates the two outcomes.
        return withTimeoutOrNull(CONNECT_TIMEOUT) {
            var waitCount = 0
            while (!isModuleLoginStream.value) {
                delay(100)
                // waitCount counts 100 ms polls, so elapsed time is waitCount × 100 ms; for
                // example, 50 polls means 5000 ms. The delay is also where the timeout can
                // interrupt the loop.
                waitCount++
                if (waitCount % 50 == 0) { // 每5秒打印一次
                    GizLog.logger.d("[MQTT][$pk/$did/$mac] Waiting for module login, elapsed=${waitCount * 100}ms, isConnectToModule=${isConnectToModuleStream.value}")
                }
            }
        }.let {
            if (it == null) {
                GizLog.logger.e("[MQTT][$pk/$did/$mac] Connect timeout after ${CONNECT_TIMEOUT}ms, isModuleLogin=${isModuleLoginStream.value}, isConnectToModule=${isConnectToModuleStream.value}, mqttService=${mqttService != null}, diag=[${mqttService?.connectionDiagnostics() ?: "no-service"}]")
                // A timeout is reported as a refused connection, whatever the underlying cause.
                Result.failure(GizConnectException.GIZ_SDK_CONNECTION_REFUSED)
            } else {
                GizLog.logger.i("[MQTT][$pk/$did/$mac] Connect success")
                Result.success(Unit)
            }
        }
    }

    /** 尝试连接模块并且订阅主题，此方法不保证连接成功。 */
    @Synchronized
    override fun connectAsync() {
        // @Synchronized locks this handler, so two callers cannot rewrite deviceAnswerTopic or
        // replace subscribeJob at the same time. The subscribe itself runs later in a launched
        // coroutine, outside the lock.
        val profile = moduleProfileStream.value
        val did = profile?.did ?: "(unknown)"
        val mac = profile?.mac ?: "(unknown)"
        val pk = associatedDevice.productKey

        GizLog.logger.i("[MQTT][$pk/$did/$mac] connectAsync called, keepConnect=${keepConnect}")

        // 已登录，或 mqttService、topics 未就绪时跳过订阅
        if (isModuleLoginStream.value || mqttService == null || !::deviceReportTopic.isInitialized || !::deviceAnswerTopic.isInitialized) {
            // Returning when already logged in avoids a second subscription. The isInitialized
            // checks keep the lateinit topics from throwing when they are read below.
            GizLog.logger.d("[MQTT][$pk/$did/$mac] Skipping subscribe: isModuleLogin=${isModuleLoginStream.value}, mqttServiceNull=${mqttService == null}, reportTopicInit=${::deviceReportTopic.isInitialized}, answerTopicInit=${::deviceAnswerTopic.isInitialized}, connected=${mqttService?.connectionState ?: false}")
            return
        }

        // 如果 MQTT 服务未连接，跳过订阅
        if (mqttService?.connectionState != true) {
            // Login stays false in this case, so a waiting connect either sees a later
            // connectAsync succeed or times out.
            GizLog.logger.d("[MQTT][$pk/$did/$mac] Skipping subscribe: MQTT not connected yet. clientID=${mqttService?.currentClientID ?: "(none)"}, reportTopic=$deviceReportTopic, answerTopic=$deviceAnswerTopic, diag=[${mqttService?.connectionDiagnostics() ?: "no-service"}]")
            return
        }

        // 检查并更新 deviceAnswerTopic 中的 clientID（如果需要）
        val topicClientID = deviceAnswerTopic.split("/").lastOrNull() ?: "(none)"
        // The last segment of the answer topic holds a client ID. It is compared with the
        // service's current ID, and the topic is rebuilt when they differ.
        val mqttClientID = mqttService?.currentClientID ?: "(none)"

        GizLog.logger.d("[MQTT][$pk/$did/$mac] ClientID check: topicClientID=$topicClientID, mqttClientID=$mqttClientID")

        // Example: "dev2app/abc/old1" with client ID "new2" splits into [dev2app, abc, old1].
        // Index 1 gives "abc", so the topic becomes "dev2app/abc/new2".
        if (topicClientID != mqttClientID) {
            GizLog.logger.w("[MQTT][$pk/$did/$mac] ClientID mismatch, updating deviceAnswerTopic. Old=${deviceAnswerTopic}, NewClientID=$mqttClientID")
            // 更新 deviceAnswerTopic 使用新的 clientID
            val newTopic = "${deviceAnswerTopic.split("/")[1]}/${mqttClientID}"
            deviceAnswerTopic = "dev2app/$newTopic"
            appToDeviceTopic = "app2dev/$newTopic"
        }

        val lastConnectModuleJob = connectModuleJob
        // Subscribing runs on the IO dispatcher in the module scope, so connectAsync returns
        // before the broker answers.
        subscribeJob = moduleScope.launch(Dispatchers.IO) {
            // 取消之前的连接操作（如果存在）
            lastConnectModuleJob?.cancel()

            GizLog.logger.i("[MQTT][$pk/$did/$mac] Starting subscribe to deviceReportTopic=$deviceReportTopic, clientID=$mqttClientID")

            // 订阅主题
            mqttService!!.subscribe(
                deviceReportTopic,
                0,
                onSuccess = { subs ->
                    GizLog.logger.i("[MQTT][$pk/$did/$mac] Subscribe success: topics=$subs")
                    isModuleLoginStream.tryEmit(true)
                    devModuleListener?.mqttDeviceConnected()
                    // 退避重试订阅应答主题
                    val retries = 5
                    for (i in 0 until retries) {
                        // By this point login is already true, set as soon as the report topic was
                        // subscribed and before any answer-topic attempt. Each pass launches its
                        // own subscribe and then waits 1, 2, 3, 4 and 5 s, so the five passes take
                        // about 15 s of delay in total.
                        try {
                            val deviceAnswerJob = launch {
                                mqttService!!.subscribe(
                                    deviceAnswerTopic,
                                    0,
                                    onSuccess = { subs2 ->
                                        GizLog.logger.i("[MQTT][$pk/$did/$mac] Subscribe answer topic success: topics=$subs2, attemptNumber=${i + 1}")
                                    },
                                    onFailure = { e1 ->
                                        GizLog.logger.e("[MQTT][$pk/$did/$mac] Subscribe answer topic failed on attempt ${i + 1}/$retries, error=${e1.message}")
                                    }
                                ).collect { onReceiveData(it.second) }
                            }

                            // 每次尝试后递增延时
                            delay(1000L * (i + 1))
                        } catch (ex: Exception) {
                            GizLog.logger.e("[MQTT][$pk/$did/$mac] Retry loop exception on attempt ${i + 1}, error=${ex.message}")
                        }
                    }
                },
                onFailure = { e ->
                    val errorMsg = "[MQTT][$pk/$did/$mac] Subscribe device failed, error=${e.message}, reportTopic=$deviceReportTopic"
                    GizLog.logger.e(errorMsg, e)
                    isModuleLoginStream.tryEmit(false)
                    devModuleListener?.mqttDeviceConnectFailed(GizConnectException.GIZ_SDK_CONNECTION_REFUSED)
                }
            ).collect { onReceiveData(it.second) }
        }
    }

    override suspend fun disConnect(): Result<Unit> {
        val profile = moduleProfileStream.value
        val did = profile?.did ?: "(unknown)"
        val mac = profile?.mac ?: "(unknown)"
        val pk = associatedDevice.productKey

        GizLog.logger.i("[MQTT][$pk/$did/$mac] Starting disConnect, current isModuleLogin=${isModuleLoginStream.value}")

        // keepConnect is cleared even when the early return below is taken.
        keepConnect = false
        // When not logged in, the topics are not unsubscribed.
        if (!isModuleLoginStream.value) {
            GizLog.logger.d("[MQTT][$pk/$did/$mac] Already disconnected, returning success")
            return Result.success(Unit)
        }
        // Cleared before unsubscribing. With the device online and a token present, the capacity
        // status drops to ONLINE, and writeData then returns GIZ_SDK_DEVICE_NOT_SUBSCRIBED. If
        // mqttService is null, the safe calls below skip both unsubscribes.
        isModuleLoginStream.value = false

        // 取消设备端发布的主题
        mqttService?.unsubscribe(deviceReportTopic)
        // 取消设备应答的主题
        mqttService?.unsubscribe(deviceAnswerTopic)

        GizLog.logger.i("[MQTT][$pk/$did/$mac] Disconnected successfully")
        return Result.success(Unit)
    }

    /**
     * Always returns the same eagerly started state flow, which reads OFFLINE until its first
     * computed value.
     */
    override fun subscribeStatus(): StateFlow<CapacityStatus> {
        return moduleCapacityStatusStream
    }

    override suspend fun startUpgrade(
        firmwareType: GizOTAFirmwareType,
        processHandler: (OTAProgressData) -> Unit
    ): Result<Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun cancelUpgrade(): Result<Unit> {
        TODO("Not yet implemented")
    }

    /** 产品状态流  */
    private fun moduleCapacityStatusStreamFunc(
        userTokenStream: Flow<UserToken?>,
        moduleProfileStream: Flow<GizMQTTModuleProfile?>,
        isModuleLoginStream: Flow<Boolean>
    ): StateFlow<CapacityStatus> {
        // For each combination of token, profile and login flag: a missing profile, an offline
        // profile or a missing token gives OFFLINE; otherwise a login of true gives
        // ONLINE_CONTROLLABLE and anything else gives ONLINE. Example: token present, profile
        // online, login false gives ONLINE; after a report-topic subscribe emits true, it gives
        // ONLINE_CONTROLLABLE. distinctUntilChanged drops repeated statuses, and
        // SharingStarted.Eagerly starts collection in the module scope at once.
        return combineTransformLatest(
            userTokenStream,
            moduleProfileStream,
            isModuleLoginStream
        ) { userToken: UserToken?, moduleProfile: GizMQTTModuleProfile?, isGizWifiLogin: Boolean? ->
            // 先检查 moduleProfile 和 userToken
            if (moduleProfile == null || !moduleProfile.isOnline || userToken == null) {
                // 输出调试日志
                val reason = when {
                    // The null check comes first, so isOnline is only called on a real profile.
                    moduleProfile == null -> "noProfile"
                    !moduleProfile.isOnline -> "deviceOffline"
                    else -> "noToken"
                }
                GizLog.logger.i("[MQTT][${moduleProfile?.let{associatedDevice.productKey}?:"(none)"}/${moduleProfile?.did ?: "(unknown)"}/${moduleProfile?.mac ?: "(unknown)"}] CapacityStatus -> OFFLINE (reason=$reason, token=%s, online=%s, login=%s)", userToken!=null, moduleProfile?.isOnline, isGizWifiLogin)
                emit(CapacityStatus.OFFLINE)
            } else {
                // The flag is nullable, and only true counts as logged in; null is treated like
                // false.
                if (isGizWifiLogin == true) {
                    // 输出调试日志
                    GizLog.logger.i("[MQTT][${associatedDevice.productKey}/${moduleProfile.did ?: "(unknown)"}/${moduleProfile.mac}] CapacityStatus -> ONLINE_CONTROLLABLE (login=true, online=true, token=%s)", true)
                    emit(CapacityStatus.ONLINE_CONTROLLABLE)
                } else {
                    GizLog.logger.i("[MQTT][${associatedDevice.productKey}/${moduleProfile.did ?: "(unknown)"}/${moduleProfile.mac}] CapacityStatus -> ONLINE (login=false, online=true, token=%s, mqttServiceReady=%s, topicsReady=%s, clientID=%s). **Call device.mqttCapability.connect() to proceed to ONLINE_CONTROLLABLE**", true, mqttService != null, ::deviceReportTopic.isInitialized && ::deviceAnswerTopic.isInitialized, mqttService?.currentClientID ?: "(none)")
                    emit(CapacityStatus.ONLINE)
                }
            }
        }.distinctUntilChanged().stateIn(moduleScope, SharingStarted.Eagerly, CapacityStatus.OFFLINE)
    }

    /** MQTT 数据流，当 userToken、deviceModuleProfile 有变化时才会触发事件。
     */
    private fun mqttServiceStream(
        userTokenStream: Flow<UserToken?>,
        moduleProfileStream: Flow<GizMQTTModuleProfile?>
    ): Flow<Pair<UserToken?, GizMQTTModuleProfile?>> {
        // combine waits until both flows have emitted once. After that, every change in either
        // flow produces a new pair from mqttServiceCombiner.
        return userTokenStream.combine(moduleProfileStream, mqttServiceCombiner())
    }

    override suspend fun writeData(data: ByteArray): GizCtrlException? {
        val profile = moduleProfileStream.value
        val did = profile?.did ?: "(unknown)"
        val mac = profile?.mac ?: "(unknown)"
        val pk = associatedDevice.productKey

        // 检查连接状态
        if (!isConnectToModuleStream.value) {
            // The connection is checked before the subscription, so a device that is neither
            // connected nor subscribed gets GIZ_MQTT_SUBSCRIBE_NO_SESSION.
            GizLog.logger.w("[MQTT][$pk/$did/$mac] writeData blocked: not connected, returning GIZ_MQTT_SUBSCRIBE_NO_SESSION")
            return GizCtrlException.GIZ_MQTT_SUBSCRIBE_NO_SESSION
        }

        // 检查订阅状态
        if (!isModuleLoginStream.value) {
            // Reached when connected but the report-topic subscribe has not succeeded, or after
            // disConnect cleared the flag.
            GizLog.logger.w("[MQTT][$pk/$did/$mac] writeData blocked: not subscribed, returning GIZ_SDK_DEVICE_NOT_SUBSCRIBED")
            return GizCtrlException.GIZ_SDK_DEVICE_NOT_SUBSCRIBED
        }

        return runCatching {
            GizLog.logger.i("[MQTT][$pk/$did/$mac] Writing data to MQTT: ${data.toHexString()}")
            mqttService!!.publish(appToDeviceTopic, data)?.let { throw it }
        }.onFailure {
            GizLog.logger.e("[MQTT][$pk/$did/$mac] writeData failed", it)
            return GizCtrlException.GIZ_SDK_DEVICE_CONTROL_FAILED
        }.exceptionOrNull() as GizCtrlException?
    }

    /** 外部存放 逻辑模块配置到 [moduleProfileStream]  */
    internal fun onUpdateModuleProfile(gizMQTTModuleProfile: GizMQTTModuleProfile) {
        val pk = associatedDevice.productKey
        val did = gizMQTTModuleProfile.did ?: "(unknown)"
        val mac = gizMQTTModuleProfile.mac

        // 判断配置是否变化
        val changed = if (moduleProfileStream.value != null) {
            // isSame decides whether the profile changed. An unchanged profile is not emitted
            // again, so the status flow and the MQTT collector are not triggered by it.
            !gizMQTTModuleProfile.isSame(moduleProfileStream.value!!)
        } else {
            // The first profile ever received always counts as a change.
            true
        }

        GizLog.logger.i("[MQTT][$pk/$did/$mac] onUpdateModuleProfile: changed=$changed, profile=$gizMQTTModuleProfile")

        if (changed) {
            // On a MutableStateFlow, tryEmit always succeeds and replaces the value.
            moduleProfileStream.tryEmit(gizMQTTModuleProfile)
        }
    }

    /** 获取当前设备的模块配置信息   */
    override val moduleProfile: GizMQTTModuleProfile?
        // A snapshot that stays null until onUpdateModuleProfile first supplies a profile.
        get() = moduleProfileStream.value

    /** 订阅设备的模块配置信息数据流   */
    override fun subscribeModuleProfile(): StateFlow<GizMQTTModuleProfile?> {
        // A read-only view, so callers cannot push profiles; updates go only through
        // onUpdateModuleProfile.
        return moduleProfileStream.asStateFlow()
    }

    /** 释放资源，调用后不能再使用。 */
    override fun deregister() {
        val profile = moduleProfileStream.value
        val did = profile?.did ?: "(unknown)"
        val mac = profile?.mac ?: "(unknown)"
        val pk = associatedDevice.productKey

        GizLog.logger.i("[MQTT][$pk/$did/$mac] deregister called, releasing resources")

        // A separate Main-dispatcher scope is used because this coroutine cancels the module
        // scope, which would otherwise cancel the coroutine itself. deregister returns before
        // disConnect finishes.
        CoroutineScope(Dispatchers.Main).launch {
            disConnect()
            // Cancelling the module scope stops the status flow, the MQTT collector and any
            // subscribe coroutines launched in it.
            moduleScope.cancel()
        }
    }

}
