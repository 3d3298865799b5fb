/*
 * Keeps the list of devices bound to the signed-in user. It fetches the list over the open API,
 * registers each entry with the device manager and attaches an MQTT handler that receives the
 * device's module profile. initialize must run first. It builds the shared list stream from the
 * user token (passed through effectiveMqttUserTokenStream with the SDK registration state) and two
 * refresh signals, and it shares that stream eagerly in factoryScope, starting from an empty list.
 * A missing token deregisters the MQTT service and yields an empty list. A new token or a refresh
 * signal re-runs the fetch. queryBoundDevices fetches directly for its own result and also emits
 * the refresh signal.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceManager
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizMQTTModuleProfile
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.core.module.GizBaseHandler
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizOpenApiException
import com.gizwits.smart.sdk.log.GizLog
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

internal object GizMqttModuleFactory : GizBaseHandler() {
    private const val servicePort = 1883

    internal val openApiDataSource: OpenApiDataSource = OpenApiDataSource.getInstance()

    /**
     * Each new Date re-runs the fetch inside the shared stream. The initial value lets the
     * stream's combine start without waiting for a refresh. StateFlow drops a value equal to the
     * current one, and Date compares by milliseconds, so two refreshes in the same millisecond
     * collapse into one.
     */
    private val refreshSignalStream = MutableStateFlow(Date())

    /**
     * Assigned only in initialize, so subscribeBoundDeviceList before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var boundDeviceListStream: StateFlow<List<GizDevice>>

    override fun initialize() {
        // With SharingStarted.Eagerly, collection and the first fetch begin at once, and
        // subscribers see emptyList until that fetch completes.
        boundDeviceListStream =
            boundDeviceListStream(
                GizUserManagerImpl.userTokenStream,
                refreshSignalStream = refreshSignalStream,
                userRefreshSignalStream = GizUserManagerImpl.refreshSignalStream
            ).stateIn(
                factoryScope,
                SharingStarted.Eagerly,
                emptyList(),
            )

        combine(
            GizUserManagerImpl.userTokenStream,
            GizSDKManagerImpl.isRegisteredStateStream
        ) { userToken, isRegistered ->
            userToken to isRegistered
        }.launchIn(factoryScope)

        // Only logs foreground changes and does not affect the device list.
        GizSDKManagerImpl.appForegroundStream
            .onEach { isForeground ->
                GizLog.logger.d("[MQTT-MOD] appForeground=$isForeground")
            }
            .launchIn(factoryScope)

        GizLog.logger.i("[MQTT-MOD] Module factory initialized")
    }

    fun subscribeBindEvent(): StateFlow<Pair<String, Boolean>> {
        return MqttServiceManager.bindEventStream.asStateFlow()
    }

    internal fun subscribeBoundDeviceList(): StateFlow<List<GizDevice>> {
        return boundDeviceListStream
    }

    /**
     * tryEmit on a MutableStateFlow does not suspend or fail; the shared stream picks up the new
     * timestamp and fetches again.
     */
    internal fun refreshBoundDeviceList() {
        refreshSignalStream.tryEmit(Date())
    }

    /**
     * 先上报 refreshSignalStream，再查询绑定列表并返回。
     * 主动查询入口，不需要接收回调参数。
     */
    internal suspend fun queryBoundDevices(): List<GizDevice> {
        // This signal makes the shared stream run its own fetch, separate from the fetch below
        // that produces this call's return value.
        refreshBoundDeviceList()
        // Reads the token at call time, so a sign-in still in progress gives an empty list here.
        val token = GizUserManagerImpl.userTokenStream.value?.token
        if (token.isNullOrEmpty()) {
            GizLog.logger.i("[MQTT-MOD] queryBoundDevices: user token is null/empty, returning empty device list")
            return emptyList()
        }
        return fetchAndRegisterBoundDeviceList()
    }

    private suspend fun fetchAndRegisterBoundDeviceList():List<GizDevice> {
        // At most two attempts. Success returns at once, and error code 505 ends early with an
        // empty list.
        repeat(2) {
            GizLog.logger.d("[MQTT-MOD] Starting fetchBoundDeviceList (attempt ${it + 1})")
            val result = openApiDataSource.fetchBoundDeviceList()
            if (result.isSuccess) {
                val boundDeviceList = result.getOrThrow()
                GizLog.logger.d("[MQTT-MOD] FetchBoundDeviceList Success, boundDevices=${boundDeviceList.boundDeviceList.size}")
                return boundDeviceList.boundDeviceList
                    .mapNotNull {
                        // registerDevice may return null, and mapNotNull then drops that entry
                        // from the result.
                        GizDeviceManager.registerDevice(it.productKey, it.mac, true)
                            ?.also { impl ->
                                val did = it.did ?: "(no-did)"
                                val productKey = it.productKey
                                val mac = it.mac
                                impl.set(DeviceAttribute.ProductName, it.productName)
                                impl.set(DeviceAttribute.DevicePasscode, it.devicePasscode)
                                impl.set(DeviceAttribute.DeviceId, it.did)
                                impl.set(DeviceAttribute.Remark, it.remark)
                                impl.set(DeviceAttribute.Name, it.name)
                                impl.set(DeviceAttribute.IsBind, true)
                                impl.set(DeviceAttribute.Sno, it.sno)

                                GizLog.logger.i("[MQTT-MOD][$productKey/$did/$mac] Binding device, profile.serviceHost=${it.serviceHost}, isOnline=${it.isOnline}")

                                // Double-checked creation. The first check avoids locking, and the
                                // second check inside the lock stops two concurrent fetches from
                                // each creating a handler for the same device. The lock is the
                                // shared attribute key, so it is global across all devices. The
                                // handler, new or existing, then receives a fresh module profile
                                // built from this entry.
                                impl.get(DeviceAttribute.MqttCapacity)
                                    ?: synchronized(DeviceAttribute.MqttCapacity) {
                                        impl.get(DeviceAttribute.MqttCapacity) ?: run {
                                            impl.set(
                                                DeviceAttribute.MqttCapacity,
                                                GizMqttBaseDeviceHandler(
                                                    impl,
                                                )
                                            )
                                        }
                                    }

                                (impl.get(DeviceAttribute.MqttCapacity) as GizMqttBaseDeviceHandler).onUpdateModuleProfile(
                                    GizMQTTModuleProfile(
                                        it.did,
                                        it.mac,
                                        it.sno,
                                        it.name ?: "",
                                        it.remark ?: "",
                                        it.serviceHost,
                                        it.isOnline,
                                        it.servicePort,
                                        mcuHardVer = it.mcuHardVer,
                                        mcuSoftVer = it.mcuSoftVer,
                                        moduleHardVer = it.moduleHardVer,
                                        moduleSoftVer = it.moduleSoftVer
                                    )
                                )
                            }
                    }
            } else {
                val e = result.exceptionOrNull()
                if (e != null) {
                    // Failures that are not GizOpenApiException count as 500 and lead to a retry.
                    // For example, an IOException gives 500, is logged, and is retried after the
                    // delay.
                    val errorCode = ((e as? GizOpenApiException)?.errorCode ?: 500)
                    if (errorCode == 505) {
                        GizLog.logger.w("[MQTT-MOD] fetchBoundDeviceList returned 505, treating as empty list")
                        return emptyList()
                    }
                    GizLog.logger.e(e, "[MQTT-MOD] fetchBoundDeviceList fail, will retry in 1.5s")
                }
            }
            // The 1.5 s wait happens only between the first and second attempts; after a second
            // failure the method returns without waiting.
            if (it == 0) {
                delay(1500)
            }
        }
        // Reached only when both attempts fail without a 505.
        return emptyList()
    }

    private fun connectMqtt(userToken: UserToken, host: String, port: Int) {
        val appId = GizSDKManager.configuration.appID
        val username = "2\$$appId\$${userToken.userId}"
        val password = userToken.token
        val options = MqttServiceOptions(host, port, username, password)
        MqttServiceManager.registerMqttService(options)
    }


    private fun boundDeviceListStream(
        userTokenStream: Flow<UserToken?>,
        userRefreshSignalStream: Flow<Date>,
        refreshSignalStream: Flow<Date>
    ): Flow<List<GizDevice>> {
        var lastDeviceList: List<GizDevice> = emptyList()

        val effectiveUserTokenStream = effectiveMqttUserTokenStream(
            userTokenStream,
            GizSDKManagerImpl.isRegisteredStateStream,
        )

        // The inner combine pairs the token with the local refresh signal, and the outer one adds
        // the user refresh signal. combine waits until every source has emitted once, and after
        // that any new value from any of the three triggers the fetch again.
        return combine(
            combine(
                effectiveUserTokenStream.transformLatest { userToken ->
                    val token = userToken?.token
                    GizLog.logger.i(
                        "[MQTT-MOD] Effective token changed: hasToken=${!token.isNullOrEmpty()}, " +
                                "sdkRegistered=${GizSDKManagerImpl.isRegistered}"
                    )
                    // A non-empty token passes straight through; the early return skips
                    // deregistration.
                    if (!userToken?.token.isNullOrEmpty()) {
                        emit(userToken)
                        return@transformLatest
                    }
                    // Covers both a null token and an empty string. MQTT is deregistered, and null
                    // goes downstream, so the transform below yields an empty list without calling
                    // the API.
                    MqttServiceManager.deregister()
                    GizLog.logger.i("[MQTT-MOD] Token is null/empty, emitting null to downstream")
                    emit(null)
                }, refreshSignalStream
            ) { userToken, _ ->
                userToken
            }, userRefreshSignalStream
        ) { userToken, _ ->
            // Without a token there is nothing to fetch
            if (userToken == null) emptyList() else fetchAndRegisterBoundDeviceList()
        }.onEach { deviceList ->
            lastDeviceList = deviceList
        }
    }

    /**
     * Only logs. The streams started in initialize keep running in factoryScope.
     */
    override fun deregister() {
        GizLog.logger.i("[MQTT-MOD] Module factory deregister called")
    }
}
