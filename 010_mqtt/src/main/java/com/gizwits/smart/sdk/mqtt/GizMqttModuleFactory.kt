/*
 * Keeps the signed-in user's list of bound devices in sync with the cloud API and connects the
 * user to the MQTT services. A token stream and a refresh signal drive fetches, which retry until
 * they succeed. Each fetched device gets its attributes and an MQTT handler set. The result is
 * merged with on-demand query results into one eagerly shared state, and every new list is
 * reconciled against the previous one. Separately, each non-null token registers two MQTT
 * connections, a null token deregisters them, and app-foreground events are forwarded to the
 * service manager.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.GizDeviceManager
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizMQTTModuleProfile
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.core.module.GizBaseHandler
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object GizMqttModuleFactory: GizBaseHandler() {

    private const val SERVICE_PORT = 1883

    private val openApiDataSource = OpenApiDataSource.instance
    /**
     * Pause between failed fetch attempts in the retry loop of automaticBoundDeviceListStream.
     */
    private const val FETCH_RETRY_DELAY_MILLIS = 1500L
    /**
     * With no replay and one buffer slot, tryEmit does not suspend; a signal sent while another is
     * still buffered for a subscriber is dropped, so bursts of refresh requests collapse into one.
     */
    private val refreshSignalStream = MutableSharedFlow<Unit>(0, 1)
    /**
     * Carries lists fetched by queryBoundDevices into the shared bound-device state, so on-demand
     * queries also go through reconciliation.
     */
    internal val directQueryResultStream = MutableSharedFlow<List<GizDevice>>(0, 1)
    /**
     * Serializes fetches from the automatic stream and from direct queries, so two
     * device-registration passes never interleave.
     */
    private val boundDeviceFetchMutex = Mutex()

    /**
     * Assigned only in initialize; reading it earlier throws, which is why queryBoundDevices
     * checks isInitialized first.
     */
    internal lateinit var boundDeviceListStream: StateFlow<List<GizDevice>>
    /**
     * Holds only GizDeviceImpl entries, because reconciliation filters the new list to that type
     * before storing it.
     */
    private var lastDeviceList: List<GizDeviceImpl> = emptyList()  // Initial empty; updated on reconciliation

    fun deregister() {}

    override fun initialize() {

        val mqttUserToken = effectiveMqttUserTokenStream(
            GizUserManagerImpl.userTokenStream,
            GizSDKManagerImpl.isRegisteredStateStream
        )
        // onStart emits one signal up front, so combine produces its first value as soon as a
        // token arrives, without waiting for an explicit refresh.
        val boundDeviceListFlow = automaticBoundDeviceListStream(mqttUserToken, refreshSignalStream.onStart { emit(Unit) })

        // Eager sharing starts collection at once, so reconciliation runs even when nothing
        // subscribes.
        boundDeviceListStream = merge(boundDeviceListFlow, directQueryResultStream
        )
            .onEach { newDeviceList -> reconcileBoundDevices(newDeviceList) }
            .stateIn(factoryScope, SharingStarted.Eagerly, emptyList())

        // When the user token changes, connect MQTT or deregister the MQTT services
        mqttUserToken
            .onEach { userToken ->
                if (userToken == null) {
                    // A null token ends the MQTT sessions, and no host is computed.
                    MqttServiceManager.deregister()
                    return@onEach
                }
                // Both hosts come from the same open API host by swapping the "api." part, so a
                // value of the form api.<domain> gives stage.<domain> here and m2m.<domain> below;
                // with no server info, nothing is connected or deregistered.
                val mqttHost = GizSDKManagerImpl.configuration.serverInfo?.openAPIInfo?.replace("api.", "stage.") ?: return@onEach
                val m2mHost = GizSDKManagerImpl.configuration.serverInfo?.openAPIInfo?.replace("api.", "m2m.") ?: return@onEach
                // The same token is registered once per host, so the user has two MQTT services.
                connectMqtt(userToken, mqttHost, SERVICE_PORT)
                connectMqtt(userToken, m2mHost, SERVICE_PORT)
            }
            .launchIn(factoryScope)

        // On app foreground, notify the MQTT service manager
        GizSDKManagerImpl.appForegroundStream
            .onEach { _ ->
                MqttServiceManager.onAppForeground()
            }
            .launchIn(factoryScope)
    }

    fun subscribeBindEvent(): StateFlow<Pair<String, Boolean>> = MqttServiceManager.bindEventStream.asStateFlow()

    internal fun subscribeBoundDeviceList(): StateFlow<List<GizDevice>> = boundDeviceListStream
    // Trigger bound device list re-fetch
    internal fun refreshBoundDeviceList() {
        // Any subscriber of the combined stream restarts its fetch through transformLatest.
        refreshSignalStream.tryEmit(Unit) // Signal to re-fetch bound device list
    }
    internal suspend fun queryBoundDevices(): List<GizDevice> {
        // The token check here reads the raw user token directly, not the stream used by
        // initialize.
        val hasMqttUserToken = GizSDKManagerImpl.isRegistered() && !GizUserManagerImpl.userTokenStream.value?.token.isNullOrEmpty()
        return queryFreshListOrCached(
            hasMqttUserToken,
            { if (::boundDeviceListStream.isInitialized) boundDeviceListStream.value else emptyList() },
            {
                // A failure is only logged here; the Result is still passed on.
                fetchAndRegisterBoundDeviceList().onFailure {
                    GizLog.logger.e(it, "queryBoundDevices failed; returning cached device list")
                }
            },
            { directQueryResultStream.emit(it) }
        )
    }

    internal fun connectMqtt(userToken: UserToken, host: String, port: Int) {
        val appId = GizSDKManager.configuration.appID
        // The client id joins "2", the app id and the user id with "$" separators, and the token
        // is used as the password.
        val mqttOptions = MqttServiceOptions(host, port, "2$$appId$${userToken.userId}", userToken.token)
        MqttServiceManager.registerMqttService(mqttOptions)
    }

    // Stream of bound device list state and reconciliation with device manager
    private fun automaticBoundDeviceListStream(
        userTokenStream: Flow<UserToken?>,
        refreshSignalStream: Flow<Unit>
    ): Flow<List<GizDevice>> {
        // transformLatest cancels a running retry loop whenever the token changes or a refresh
        // arrives, so only the newest request keeps fetching.
        return userTokenStream
            .combine(refreshSignalStream) { token, _ -> token }
            .transformLatest { userToken ->
                if (userToken == null) return@transformLatest emit(emptyList())
                // The loop ends only on success or when the collector is cancelled.
                while (currentCoroutineContext().isActive) {
                    val fetchResult = fetchAndRegisterBoundDeviceList()
                    if (fetchResult.isSuccess) return@transformLatest emit(fetchResult.getOrThrow())
                    GizLog.logger.e(fetchResult.exceptionOrNull(), "fetchBoundDeviceList failed; retrying in ${FETCH_RETRY_DELAY_MILLIS}ms")
                    delay(FETCH_RETRY_DELAY_MILLIS)
                }
            }
    }

    /**
     * The whole fetch and the registration of its devices run under the mutex.
     */
    private suspend fun fetchAndRegisterBoundDeviceList(): Result<List<GizDevice>> = boundDeviceFetchMutex.withLock {
        openApiDataSource.fetchBoundDeviceList()
            .fold(
                onSuccess = { boundDeviceList ->
                    val newDeviceList = boundDeviceList.boundDeviceList.mapNotNull { boundDevice ->
                        GizDeviceManager.registerDevice(boundDevice.productKey, boundDevice.mac, true)?.apply {
                            set(DeviceAttribute.ProductName, boundDevice.productName)
                            set(DeviceAttribute.DevicePasscode, boundDevice.devicePasscode)
                            set(DeviceAttribute.DeviceId, boundDevice.did)
                            set(DeviceAttribute.Remark, boundDevice.remark)
                            set(DeviceAttribute.Name, boundDevice.name)
                            set(DeviceAttribute.IsBind, true)

                            // Double-checked creation: the lock on the shared MqttCapacity key
                            // keeps two threads from installing different handlers for one device.
                            val mqttCapacity = get(DeviceAttribute.MqttCapacity)
                            if (mqttCapacity == null) {
                                synchronized(DeviceAttribute.MqttCapacity) {
                                    if (get(DeviceAttribute.MqttCapacity) == null) {
                                        set(DeviceAttribute.MqttCapacity, GizMqttBaseDeviceHandler(this))
                                    }
                                }
                            }
                            // The attribute is never null at this point, because of the check
                            // above.
                            val mqttHandler = get(DeviceAttribute.MqttCapacity) as GizMqttBaseDeviceHandler
                            mqttHandler.onUpdateModuleProfile(
                                GizMQTTModuleProfile(
                                    boundDevice.did,
                                    boundDevice.name ?: "",
                                    boundDevice.remark,
                                    boundDevice.mac,
                                    boundDevice.serviceHost,
                                    boundDevice.isOnline,
                                    boundDevice.servicePort,
                                    mcuHardVer = boundDevice.mcuHardVer,
                                    mcuSoftVer = boundDevice.mcuSoftVer,
                                    moduleHardVer = boundDevice.moduleHardVer,
                                    moduleSoftVer = boundDevice.moduleSoftVer
                                )
                            )
                        }
                    }
                    Result.success(newDeviceList)
                },
                onFailure = { Result.failure(it) }
            )
    }

    // Reconcile: devices that are no longer bound are disconnected and marked as unbound
    internal suspend fun reconcileBoundDevices(newDeviceList: List<GizDevice>) {
        // Example: old [A, B] and new [B, C] gives removedDevices [A], so A is disconnected and
        // marked unbound, and B and C are left untouched.
        val oldDevices = lastDeviceList
        // Membership uses the devices' equals and hashCode.
        val newDevicesSet = newDeviceList.toSet()

        // Disconnect old devices that are not in the new set
        val removedDevices = oldDevices.filterNot { it in newDevicesSet }
        removedDevices.forEach { device ->
            val mqttCapacity = device.get(DeviceAttribute.MqttCapacity)
            // A removed device without a handler gets one created here only so that disConnect can
            // be called on it.
            if (mqttCapacity == null) {
                synchronized(DeviceAttribute.MqttCapacity) {
                    if (device.get(DeviceAttribute.MqttCapacity) == null) {
                        device.set(DeviceAttribute.MqttCapacity, GizMqttBaseDeviceHandler(device))
                    }
                }
            }
            val mqttHandler = device.get(DeviceAttribute.MqttCapacity) as GizMqttBaseDeviceHandler
            mqttHandler.disConnect()
            // The IsBind flag is cleared after disconnecting.
            device.set(DeviceAttribute.IsBind, false)
        }
        // The new list becomes the baseline for the next call, so calls must run in the order the
        // lists arrive.
        lastDeviceList = newDeviceList.filterIsInstance<GizDeviceImpl>()
    }
}
