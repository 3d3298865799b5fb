/*
 * Manages one device's MQTT channel. Whenever the user token or the module profile changes, it
 * registers an MQTT service with credentials built from them and derives the report and answer
 * topics from the profile's did. It then watches the service's connection state and the device's
 * online events. connect() sets keepConnect and waits until connectAsync's subscriptions set
 * isModuleLoginStream. While keepConnect holds, each later reconnection subscribes again, and a
 * lost connection cancels subscribeJob and clears the login flag. Payloads from both topics go to
 * onReceiveData, and capacity status is ONLINE only while a token, a profile and a login are all
 * present.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizMQTTModuleProfile
import com.gizwits.smart.sdk.common.combineTransformLatest
import com.gizwits.smart.sdk.common.waitUntil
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
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

/**
 * Device handler for the MQTT channel; its state is kept in the stream and job fields below, and
 * every coroutine it starts runs in moduleScope.
 */
class GizMqttBaseDeviceHandler(internal val associatedDevice: GizDeviceImpl) :
    GizBaseDeviceHandler(associatedDevice), MqttCapability {
    /**
     * Shared token stream from the user manager; each new token reaches the init collector and the
     * capacity status flow.
     */
    private val userTokenStream = GizUserManagerImpl.userTokenStream

    // mqtt 通道连接任务
    private var connectModuleJob: Job? = null

    // 订阅任务
    internal var subscribeJob: Job? = null

    // 监听设备上线改变任务
    internal var mqttDeviceOnlineEventJob: Job? = null

    // 监听设备连接状态任务
    internal var mqttConnectStateEventJob: Job? = null

    // 是否维持连接
    internal var keepConnect = false

    // 设备模组信息
    internal val moduleProfileStream = MutableStateFlow<GizMQTTModuleProfile?>(null)

    // mqtt服务
    internal var mqttService: MqttService? = null

    // app发送到设备的topic
    private var appToDeviceTopic: String? = null

    // 设备发送到app广播 的topic
    internal lateinit var deviceReportTopic: String
    // 设备发送到app应答 的topic
    internal lateinit var deviceAnswerTopic: String

    // 设备能力状态
    private var moduleCapacityStatusStream: StateFlow<CapacityStatus> = moduleCapacityStatusStreamFunc(
        userTokenStream,
        moduleProfileStream,
        isModuleLoginStream
    )

    /**
     * Runs for the handler's lifetime, or until moduleScope is cancelled in deregister.
     */
    init {
        // MQTT服务初始化任务 当用户信息和模块信息改变时触发
        moduleScope.launch(Dispatchers.IO) {
            // collectLatest cancels an unfinished block when a newer pair arrives. The online
            // listener below emits a modified copy of the profile; if that copy differs by
            // equality, it also reaches this collector and the service is set up again.
            mqttServiceStream(userTokenStream, moduleProfileStream).collectLatest { data ->
                val (userToken, moduleProfile) = data
                // Returning here leaves the previous service and its listener jobs untouched,
                // because the cancellations further down are not reached.
                if (userToken == null || moduleProfile == null) {
                    return@collectLatest
                }
                // 用于MQTT连接的username和password
                val clientUserName = "2$${GizSDKManager.configuration.appID}$${userToken.userId}"
                val clientPassword = userToken.token
                // Credentials come from the configured appID, the user's id and token, so a token
                // refresh yields new options and a new registration.
                val mqttServiceOptions = MqttServiceOptions(
                    serviceHost = moduleProfile.serviceHost,
                    servicePort = moduleProfile.servicePort,
                    username = clientUserName,
                    password = clientPassword
                )

                // 取消任务
                mqttConnectStateEventJob?.cancel()
                // Jobs launched into moduleScope are not children of this collectLatest block, so
                // the previous service's listeners must be cancelled by hand; otherwise two
                // services would both write the connection and profile streams.
                mqttDeviceOnlineEventJob?.cancel()

                // The returned service replaces the field that connectAsync, writeData and
                // disConnect read.
                mqttService = MqttServiceManager.registerMqttService(mqttServiceOptions)
                val did = moduleProfile.did
                // Without a did no topics can be built, so no listeners start. On a first run the
                // lateinit topics stay unset, and connectAsync skips subscribing.
                if (did == null || did.isEmpty()) {
                    GizLog.logger.w("moduleProfile.did is null or empty")
                    return@collectLatest
                }
                deviceReportTopic = "dev2app/${moduleProfile.did}"
                // The answer topic appends this service's clientID; connectAsync rewrites it when
                // the service later reports a different currentClientID.
                deviceAnswerTopic = "dev2app/${moduleProfile.did}/${mqttService!!.clientID}"

                // 开启服务, 监听设备连接状态
                try {
                    // Online events arrive as pairs of mac and online flag; only pairs whose mac
                    // matches the current profile are applied.
                    mqttDeviceOnlineEventJob = moduleScope.launch(Dispatchers.IO) {
                        mqttService!!.subscribeOnlineEmit().collect {
                            GizLog.logger.i("subscribeOnlineEmit online change ${it}")
                            if (it.first == moduleProfileStream.value?.mac) {
                                GizLog.logger.i("MQTT ONLINE CHANGE ${it.second}")
                                if (moduleProfileStream.value != null) {
                                    // A copy is changed and emitted, rather than the stored
                                    // instance, so the StateFlow gets a new value to compare
                                    // instead of seeing its own object mutated.
                                    val copyProfile = moduleProfileStream.value!!.copy()
                                    copyProfile.online = it.second
                                    moduleProfileStream.tryEmit(copyProfile)
                                }
                            }
                        }
                    }
                    mqttConnectStateEventJob = moduleScope.launch(Dispatchers.IO) {
                        // Seeding from the service's current state makes the first reported state
                        // compare against reality, so a connection that already exists is not
                        // taken as a transition.
                        isConnectToModuleStream.value = mqttService!!.connectionState
                        // A connect made before the topics were set subscribes now: a service
                        // that is already connected brings no change below.
                        if (isConnectToModuleStream.value && keepConnect) {
                            connectAsync()
                        }
                        mqttService!!.subscribeConnectionState().onEach { state ->
                            val currentState = isConnectToModuleStream.value
                            GizLog.logger.i("on subscribeConnectionState, state: ${state} currentState: ${currentState}")
                            // The previous value is read before this write so that only real
                            // transitions trigger subscribe or teardown.
                            isConnectToModuleStream.value = state
                            // 连接状态发生变化
                            if (currentState != state) {
                                // 连接
                                if (state && keepConnect) {
                                    connectAsync()
                                }
                                // 断开连接
                                if (state == false) {
                                    // 取消订阅
                                    subscribeJob?.cancel()
                                    // Clearing the login flag matters for the next reconnection:
                                    // connectAsync returns early while it is true and would never
                                    // subscribe again.
                                    isModuleLoginStream.value = false
                                }
                            }
                        }.collect()
                    }
                } catch (e: Exception) {
                    // Only exceptions raised while starting the two listeners land here;
                    // exceptions thrown inside the launched coroutines do not propagate to this
                    // try.
                    GizLog.logger.e(e)

                    // 销毁当前的mqtt实例
                    GizLog.logger.w("destroy device mqtt")

                    isModuleLoginStream.value = false
                    // Drops the topics just built for this service so no stale subscription stays
                    // on it.
                    mqttService!!.unsubscribe(deviceReportTopic)
                    mqttService!!.unsubscribe(deviceAnswerTopic)
                }
            }
        }
    }

    /**
     * 拉取设备信息
     */
    override suspend fun getDeviceInfo(): Result<DeviceInfoData?> {
        // Asks the open API for versions when both mac and product key are known. If the request
        // fails or returns nothing, it falls back to the versions cached in the profile. The
        // result is always success, and its fields are null when no profile exists.
        val profile = getModuleProfile()
        if (profile?.mac != null && associatedDevice.get(DeviceAttribute.ProductKey) != null) {
            // 请求设备版本信息
            val res = openApiDataSource.fetchDeviceVersionInfo(
                profile.mac, associatedDevice.productKey
            ).getOrNull()
            if (res != null) {
                return Result.success(
                    DeviceInfo(
                        // module
                        moduleHardVersion = res.moduleHardVersion,
                        moduleSoftVersion = res.moduleSoftVersion,
                        // mcu
                        mcuHardVersion = res.mcuHardVersion,
                        mcuSoftVersion = res.mcuSoftVersion,
                        productKey = associatedDevice.productKey
                    )
                )
            }
        }

        // 尝试通过本地缓存的设备模组信息构建基础设备信息
        return Result.success(
            DeviceInfo(
                // module
                moduleHardVersion = profile?.moduleHardVer,
                moduleSoftVersion = profile?.moduleSoftVer,
                // mcu
                mcuHardVersion = profile?.mcuHardVer,
                mcuSoftVersion = profile?.mcuSoftVer,
                productKey = associatedDevice.productKey
            )
        )
    }

    /**
     * Sets keepConnect before trying, so even if the broker is not connected yet, the
     * connection-state listener subscribes once it connects.
     */
    override suspend fun connect(): Result<Unit> {
        GizLog.logger.i("run mqtt connect")
        keepConnect = true
        connectAsync()
        // Already logged in: connectAsync returned at its guard, and there is nothing to wait for.
        if (isModuleLoginStream.value == true) {
            return Result.success(Unit)
        }
        try {
            // Polls every 100 ms until a subscribe callback sets the login flag. withTimeoutOrNull
            // yields null after CONNECT_TIMEOUT, which becomes a refused-connection failure.
            withTimeoutOrNull(CONNECT_TIMEOUT) {
                while (!isModuleLoginStream.value) {
                    delay(100)
                }
            } ?: return Result.failure(GizConnectException.GIZ_SDK_CONNECTION_REFUSED)
        } catch (e: TimeoutCancellationException) {
            return Result.failure(GizConnectException.GIZ_SDK_CONNECTION_REFUSED)
        }
        return Result.success(Unit)
    }

    /**
     * Serialized because connect, init and the connection-state listener can all call it from
     * different threads while it reads and replaces the job fields and the answer topic.
     */
    @Synchronized
    fun connectAsync() {
        GizLog.logger.i("run connectAsync")
        // Logged in means the subscriptions are already active. A null service or unset topics
        // mean init has not finished; init calls this again itself once the connection state is
        // known and keepConnect is set.
        val isModuleLogin = isModuleLoginStream.value == true
        val isMqttServiceNull = mqttService == null
        val isDeviceReportTopicInitialized = ::deviceReportTopic.isInitialized
        val isDeviceAnswerTopicInitialized = ::deviceAnswerTopic.isInitialized
        val isConnected = mqttService?.connectionState == true

        // Only subscribe to dev2app topic when MQTT connection is ready and topics are initialized.
        if (isModuleLogin || isMqttServiceNull || !isDeviceReportTopicInitialized || !isDeviceAnswerTopicInitialized) {
            GizLog.logger.d(
                "skip subscribe dev2app topic, isModuleLogin=$isModuleLogin, mqttServiceNull=$isMqttServiceNull, reportTopicInit=$isDeviceReportTopicInitialized, answerTopicInit=$isDeviceAnswerTopicInitialized, connected=$isConnected"
            )
            return
        }

        // Not connected yet: the connection-state listener calls again on the transition to
        // connected, provided keepConnect is set.
        if (!isConnected) {
            GizLog.logger.d(
                "skip subscribe dev2app topic, mqtt not connected yet. reportTopic=$deviceReportTopic, answerTopic=$deviceAnswerTopic"
            )
            return
        }

        // Example: "dev2app/abc/c1" splits into dev2app, abc and c1. If currentClientID is c2, the
        // topic becomes "dev2app/abc/c2", with index 1 taken as the did.
        val topicClientID = deviceAnswerTopic.split("/").last()
        val mqttClientID = mqttService!!.currentClientID
        GizLog.logger.d("currentClientID: $topicClientID, mqttClientID: $mqttClientID")
        if (topicClientID != mqttClientID) {
            GizLog.logger.d("clientID不同，更新topic")
            deviceAnswerTopic =
                "dev2app/${deviceAnswerTopic.split("/")[1]}/${mqttClientID}"
        }

        // 连接任务
        val lastConnectModuleJob = connectModuleJob
        // Both topic collectors are launched with launchIn(this), so cancelling subscribeJob stops
        // both of them at once.
        subscribeJob = moduleScope.launch(Dispatchers.IO) {
            lastConnectModuleJob?.cancelAndJoin()
            // 等待模组信息
            waitUntil(moduleProfileStream) { it != null }

            // 订阅广播
            mqttService!!.subscribe(
                deviceReportTopic,
                0,
                object : IMqttActionListener {
                    // Either topic's success sets the login flag and either failure clears it, so
                    // the flag ends with whichever callback runs last.
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        GizLog.logger.i("subscribe deviceReportTopic success $deviceReportTopic")
                        isModuleLoginStream.value = true
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        isModuleLoginStream.value = false
                        GizLog.logger.i(exception, "subscribe deviceReportTopic fail $deviceReportTopic")
                    }
                }
            ).onEach {
                // The second element of each received pair is the payload handed to onReceiveData.
                onReceiveData(it.second)
            }.launchIn(this)

            // 订阅应答
            mqttService!!.subscribe(
                deviceAnswerTopic,
                0,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        isModuleLoginStream.value = true
                        GizLog.logger.i("subscribe deviceAnswerTopic success $deviceAnswerTopic")
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        isModuleLoginStream.value = false
                        GizLog.logger.i(exception, "subscribe deviceAnswerTopic fail $deviceAnswerTopic")
                    }
                }
            ).onEach { data ->
                onReceiveData(data.second)
            }.launchIn(this)
        }
    }

    /**
     * keepConnect is cleared first, so later reconnections do not subscribe again even when this
     * returns early.
     */
    override suspend fun disConnect(): Result<Unit> {
        GizLog.logger.i("run mqtt device disConnect")
        keepConnect = false
        // When not logged in, no unsubscribe is sent. A true flag implies connectAsync passed its
        // guard, so both lateinit topics are set when they are read below.
        if (isModuleLoginStream.value == false) {
            return Result.success(Unit)
        }
        isModuleLoginStream.value = false
        // 取消订阅
        mqttService?.unsubscribe(deviceReportTopic)
        mqttService?.unsubscribe(deviceAnswerTopic)
        return Result.success(Unit)
    }

    /**
     * Returns the eagerly shared flow built when the handler was constructed.
     */
    override fun subscribeStatus(): StateFlow<CapacityStatus> {
        return moduleCapacityStatusStream
    }

    override suspend fun startUpgrade(
        firmwareType: GizOTAFirmwareType, processHandler: (OTAProgressData) -> Unit
    ): Result<Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun cancelUpgrade(): Result<Unit> {
        TODO("Not yet implemented")
    }

    // 模组通道状态
    private fun moduleCapacityStatusStreamFunc(
        userTokenStream: Flow<UserToken?>,
        moduleProfileStream: Flow<GizMQTTModuleProfile?>,
        isModuleLoginStream: Flow<Boolean>,
    ): StateFlow<CapacityStatus> {
        // The three flags are reduced to ONLINE or OFFLINE, and repeats are dropped. Eager sharing
        // starts collection at construction with OFFLINE as the initial value. moduleProfileStream
        // is declared above the field that calls this, so it is already initialized.
        return combineTransformLatest(
            userTokenStream, moduleProfileStream, isModuleLoginStream
        ) { userToken, moduleProfile, isModuleLogin ->
            if (userToken != null && moduleProfile != null && isModuleLogin) {
                emit(CapacityStatus.ONLINE)
            } else {
                emit(CapacityStatus.OFFLINE)
            }
        }
            .distinctUntilChanged()
            .stateIn(moduleScope, SharingStarted.Eagerly, CapacityStatus.OFFLINE)
    }

    // MQTT服务
    private fun mqttServiceStream(
        userTokenStream: Flow<UserToken?>, moduleProfileStream: Flow<GizMQTTModuleProfile?>,
    ): Flow<Pair<UserToken?, GizMQTTModuleProfile?>> {
        // Both inputs are StateFlows, so a first pair is emitted at once, for example a present
        // token with a null profile, which the init collector ignores.
        return combine(userTokenStream, moduleProfileStream) { userToken, moduleProfile ->
            Pair(userToken, moduleProfile)
        }
    }

    /**
     * Checks run in order: an unconnected broker reports no session before a missing subscription
     * is reported. Null means success.
     */
    override suspend fun writeData(data: ByteArray): GizCtrlException? {
        // 如果当前和模组没有连接则返回异常
        if (isConnectToModuleStream.value == false) {
            return GizCtrlException.GIZ_MQTT_SUBSCRIBE_NO_SESSION
        }
        // Not subscribe
        if (isModuleLoginStream.value == false) {
            return GizCtrlException.GIZ_SDK_DEVICE_NOT_SUBSCRIBED
        }
        val result = runCatching {
            GizLog.logger.i("start write data to MQTT: ${data.toHexString()}")
        }
        if (result.isFailure) {
            return GizCtrlException.GIZ_SDK_DEVICE_CONTROL_FAILED
        }
        return null
    }

    internal fun onUpdateModuleProfile(gizMQTTModuleProfile: GizMQTTModuleProfile) {
        GizLog.logger.i("onUpdateModuleProfile ${gizMQTTModuleProfile}")
        // Profiles that isSame reports as matching the current one are dropped, which keeps the
        // init collector from registering the service again for an equivalent profile.
        if (!gizMQTTModuleProfile.isSame(moduleProfileStream.value)) {
            moduleProfileStream.tryEmit(gizMQTTModuleProfile)
        }
    }

    override fun getModuleProfile(): GizMQTTModuleProfile? {
        return moduleProfileStream.value
    }

    override fun subscribeModuleProfile(): StateFlow<GizMQTTModuleProfile?> {
        // Read-only view, so callers cannot emit profiles past onUpdateModuleProfile's check.
        return moduleProfileStream.asStateFlow()
    }

    /**
     * Runs on Main in a scope of its own, separate from moduleScope. disConnect runs before
     * moduleScope is cancelled, so unsubscribing happens first; cancelling the scope then stops
     * the init collector, the listeners and the status flow.
     */
    protected fun deregister() {
        CoroutineScope(Dispatchers.Main).launch {
            disConnect()
            moduleScope.cancel()
        }
    }
}
