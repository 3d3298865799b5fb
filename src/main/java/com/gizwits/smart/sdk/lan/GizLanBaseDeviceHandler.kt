/*
 * Manages one device reachable on the local network: it tracks the profile the device announces,
 * keeps a TCP link to it alive, and pushes Wi-Fi credentials to it over UDP. Each profile update
 * stamps discoverTimeStream and, when the profile differs, publishes a ConnectionConfig that
 * connectToDevice hands to ConnectToDeviceLoop. connectAsync and disConnect flip
 * isConnectToModuleStream, and the heartbeat loop calls disConnect when replies stop. Capacity
 * status is derived from the discovery time, the login state and a retry signal, and is shared as
 * a StateFlow.
 */
package com.gizwits.smart.sdk.lan

import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.common.GizLanModuleProfile
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent
import com.gizwits.smart.sdk.common.combineTransformLatest
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.core.capacity.LanCapability
import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo
import com.gizwits.smart.sdk.core.module.GizBaseDeviceHandler
import com.gizwits.smart.sdk.core.module.model.ConfigureNetworkResponseCommand
import com.gizwits.smart.sdk.exception.GizActivatorException
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.log.GizConfigLog
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.log.GizReportDevice
import com.gizwits.smart.sdk.log.GizWifiConfigLogReport
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAProgressData
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.utils.io.ByteWriteChannel
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Implements LanCapability on top of GizBaseDeviceHandler; the device passed in is also kept as
 * lanAssociatedDevice for the credential log reports.
 */
class GizLanBaseDeviceHandler internal constructor(associatedDevice: GizDeviceImpl) :
    GizBaseDeviceHandler(associatedDevice),
    LanCapability {

    internal companion object {
        internal const val LAN_LIVE_THRESHOLD_IN_MILLIS = 5000L
        internal const val DEVICE_SERVICE_PORT = 12416
        /**
         * Destination port of every datagram sent by writeToUDP.
         */
        private const val DEVICE_UDP_LISTEN_PORT = 12414
    }
    internal val lanAssociatedDevice = associatedDevice
    /**
     * startHeartbeat cancels the previous loop before launching a new one, and disConnect cancels
     * it, so this field is how both reach the running loop.
     */
    private var heartbeatJob: Job? = null
    private val HEARTBEAT_INTERVAL = 2000L // 2 seconds
    /**
     * Three intervals long: with a 2000 ms interval, a check fires only when the last reply is
     * more than 6000 ms old, which is about three rounds without an answer.
     */
    private val HEARTBEAT_TIMEOUT = 6000L // 6 seconds
    private val HEARTBEAT_DATA = byteArrayOf(0, 0, 0, 3, 3, 0, 0, 0x15)
    internal val HEARTBEAT_RESPONSE = byteArrayOf(0, 0, 0, 3, 3, 0, 0, 0x16)
    /**
     * Starts at 0, so unless it is stamped before startHeartbeat runs, the first check after 2 s
     * finds a gap of the whole epoch time and disconnects.
     */
    internal val lastHeartbeatResponse = AtomicLong(0)

    /**
     * Each round sends, waits one interval, then checks, so a check always comes at least 2 s
     * after the frame it judges was sent.
     */
    internal fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = moduleScope.launch {
            while (isActive) {
                sendHeartbeat()
                delay(HEARTBEAT_INTERVAL)
                checkHeartbeatResponse()
            }
        }
    }

    /**
     * writeData reports a missing channel by returning an error rather than throwing, so only
     * thrown failures reach this log; in both cases the loop carries on and the timeout check
     * decides.
     */
    private suspend fun sendHeartbeat() {
        try {
            writeData(HEARTBEAT_DATA)
        } catch (e: Exception) {
            GizLog.logger.e("Failed to send heartbeat: ${e.message}")
        }
    }

    private suspend fun checkHeartbeatResponse() {
        val currentTime = System.currentTimeMillis()
        val lastResponse = lastHeartbeatResponse.get()
        // Example: a reply at 10000 and a check at 16500 gives 6500 > 6000, so the handler
        // disconnects; a check at 15900 gives 5900 and keeps the link.
        if (currentTime - lastResponse > HEARTBEAT_TIMEOUT) {
            GizLog.logger.w("No heartbeat response received within timeout. Disconnecting...")
            disConnect()
        }
    }

    /**
     * Null until the first onUpdateModuleProfile; writeToUDP takes its target address from here.
     */
    internal val moduleProfileStream = MutableStateFlow<GizLanModuleProfile?>(null)

    /**
     * Milliseconds of the last discovery; disConnect also stamps it with the current time, which
     * changes the derived capacity status.
     */
    private val discoverTimeStream = MutableStateFlow<Long?>(null)

    /**
     * Stays null until a profile arrives and changes only when a differing profile comes in, so
     * each new value restarts the connection loop.
     */
    private val connectionConfigStream = MutableStateFlow<ConnectionConfig?>(null)

    private var connectModuleJob: Job? = null

    /**
     * Synchronized so two callers cannot both pass the flag check and launch two jobs; the
     * previous job is handed to connectAsyncBody, and the flag is raised right after the launch.
     */
    @Synchronized
    override fun connectAsync() {
        if (isConnectToModuleStream.value) {
            return
        }
        val lastConnectModuleJob = connectModuleJob
        connectModuleJob = moduleScope.launch(Dispatchers.Main) {
            connectAsyncBody(lastConnectModuleJob, this)
        }
        isConnectToModuleStream.update { true }
    }

    internal var serviceSocket: Socket? = null

    internal var sendChannel: ByteWriteChannel? = null

    internal var udpSocket: DatagramSocket? = null

    internal val isServiceAvailableStream = MutableStateFlow(false)

    /**
     * A single SelectorManager and TCP builder serve every config. filterNotNull waits for the
     * first address, and collectLatest cancels the running loop whenever a new address is
     * published.
     */
    internal fun connectToDevice(scope: CoroutineScope) = scope.launch(Dispatchers.IO) {
        val selectorManager = SelectorManager(Dispatchers.IO)
        val tcpSocketBuilder = aSocket(selectorManager).tcp()
        connectionConfigStream.filterNotNull().collectLatest { config ->
            ConnectToDeviceLoop(
                this@GizLanBaseDeviceHandler,
                tcpSocketBuilder,
            ).run(config)
        }
    }

    /**
     * Polls the login flag every 100 ms for up to CONNECT_TIMEOUT. withTimeoutOrNull yields null
     * on timeout and Unit once the loop exits, so a non-null result means the login succeeded.
     */
    override suspend fun connect(): Result<Unit> {
        connectAsync()
        if (isModuleLoginStream.value) {
            return Result.success(Unit)
        }
        val isSuccess = try {
            withTimeoutOrNull(CONNECT_TIMEOUT) {
                while (!isModuleLoginStream.value) {
                    delay(100)
                }
            } != null
        } catch (e: TimeoutCancellationException) {
            false
        }
        return if (isSuccess) {
            Result.success(Unit)
        } else {
            Result.failure(GizConnectException.GIZ_SDK_CONNECTION_REFUSED)
        }
    }

    /**
     * Returns success at once when not flagged connected. Otherwise it cancels the connect job,
     * stamps the discovery time, lowers the flag and stops the heartbeat.
     */
    override suspend fun disConnect(): Result<Unit> {
        if (!isConnectToModuleStream.value) {
            return Result.success(Unit)
        }
        connectModuleJob?.cancel()
        discoverTimeStream.update { System.currentTimeMillis() }
        isConnectToModuleStream.update { false }
        heartbeatJob?.cancel()
        return Result.success(Unit)
    }

    internal fun subscribeModuleConnectionState(): StateFlow<Boolean> {
        return isConnectToModuleStream.asStateFlow()
    }

    // Widened to public: ConnectToDeviceLoop and connectAsyncBody, outside the class, call them.
    public override fun onReceiveData(value: ByteArray) = super.onReceiveData(value)

    public override suspend fun authentication(): Result<Boolean> = super.authentication()

    /**
     * Returns null on success and an error value otherwise. With no service or no channel, nothing
     * is written. runCatching also catches coroutine cancellation, whose JVM type is
     * java.util.concurrent.CancellationException, and maps it to GIZ_SDK_DEVICE_CONTROL_FAILED; a
     * thrown GizCtrlException is returned as is.
     */
    protected override suspend fun writeData(data: ByteArray): GizCtrlException? {
        val socketWriterChannel = sendChannel
        if (!isServiceAvailableStream.value || socketWriterChannel == null) {
            return GizCtrlException.GIZ_SDK_DEVICE_NOT_SUBSCRIBED
        }
        GizLog.logger.i("LanDevice writeData")
        val result = kotlin.runCatching {
            withContext(Dispatchers.IO) {
                writeDataToChannel(socketWriterChannel, data)
            }
        }
        if (result.exceptionOrNull() is CancellationException) {
            return GizCtrlException.GIZ_SDK_DEVICE_CONTROL_FAILED
        }
        return result.exceptionOrNull() as? GizCtrlException
    }

    /**
     * Declared after discoverTimeStream, so that stream is already initialized when this property
     * is built during construction.
     */
    private val moduleCapacityStatusStream: StateFlow<CapacityStatus> =
        moduleCapacityStatusStream(
            discoverTimeStream,
            isModuleLoginStream,
        )

    override fun subscribeStatus(): StateFlow<CapacityStatus> = moduleCapacityStatusStream

    private fun moduleCapacityStatusStream(
        discoverTimeStream: Flow<Long?>,
        isModuleLoginStream: Flow<Boolean>,
    ): StateFlow<CapacityStatus> {
        // Has a replay of one, so tryEmit succeeds with no subscribers and the combination starts
        // with a retry value already present; CapacityStatusTransform gets the same flow so it can
        // emit to trigger a re-evaluation.
        val retryStream = MutableSharedFlow<Unit>(1)
        retryStream.tryEmit(Unit)
        return combineTransformLatest(
            discoverTimeStream,
            isModuleLoginStream,
            retryStream,
            transform = CapacityStatusTransform(retryStream)::transform,
        ).distinctUntilChanged()
            .stateIn(
                moduleScope,
                SharingStarted.Eagerly,
                CapacityStatus.OFFLINE,
            )
    }

    /**
     * Every announcement refreshes the discovery time, even an unchanged one. Only a profile that
     * isSame rejects replaces the stored one and publishes a new address, so repeated identical
     * announcements never restart the connection loop.
     */
    internal fun onUpdateModuleProfile(gizLanModuleProfile: GizLanModuleProfile) {
        discoverTimeStream.update {
            gizLanModuleProfile.date.time
        }
        if (!gizLanModuleProfile.isSame(moduleProfileStream.value)) {
            moduleProfileStream.update { gizLanModuleProfile }
            GizLog.logger.d("gizLanModuleProfile.address ${gizLanModuleProfile.address}")
            connectionConfigStream.update {
                ConnectionConfig(
                    gizLanModuleProfile.address,
                )
            }
        }
    }

    override val moduleProfile: GizLanModuleProfile? get() = moduleProfileStream.value

    override fun subscribeModuleProfile(): StateFlow<GizLanModuleProfile?> {
        return moduleProfileStream.asStateFlow()
    }
    override suspend fun checkUpdate(firmwareType: GizOTAFirmwareType): Result<CheckUpdateResultInfo> {
        TODO("Not yet implemented")
    }

    override suspend fun startUpgrade(
        firmwareType: GizOTAFirmwareType,
        processHandler: (OTAProgressData) -> Unit,
    ): Result<Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun cancelUpgrade(): Result<Unit> {
        TODO("Not yet implemented")
    }

    /**
     * deregister is not suspending, so disConnect runs on Main in a new scope.
     */
    protected override fun deregister() {
        CoroutineScope(Dispatchers.Main).launch {
            disConnect()
        }
    }

    /**
     * A run is refused while provideWiFiCredentialsJob is set, and a missing bindWithUid counts as
     * false. The call suspends until the search job ends; the result depends only on deviceFound.
     */
    override suspend fun provideWiFiCredentials(
        ssid: String,
        password: String,
        timeout: Long,
        processHandler: (GizWiFiActivatorEvent) -> Unit,
        bindWithUid: Boolean?,
    ): Result<Unit> {
        val needBind = bindWithUid ?: false
        if (provideWiFiCredentialsJob != null) {
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING)
        }

        configWifiProcessHandler = processHandler
        configWifiProcessHandler?.let {
            it(GizWiFiActivatorEvent.START_WIFI_CONFIG)
        }
        GizWifiConfigLogReport.sharedInstance.initData(
            lanAssociatedDevice.productKey,
            ssid,
            0,
            timeout.toInt(),
            false,
        )
        GizWifiConfigLogReport.sharedInstance.updateDevice(
            GizReportDevice(
                lanAssociatedDevice.mac,
                lanAssociatedDevice.productKey,
            ),
        )
        GizWifiConfigLogReport.sharedInstance.appendEvent(
            GizConfigLog(
                GizWiFiActivatorEvent.START_WIFI_CONFIG,
                "开始配网",
            ),
        )
        // toUInt keeps the low 32 bits of the millisecond clock; for example, 4294967297 becomes
        // 1. The same sn is used for every resend and for the search.
        val sn =
            System.currentTimeMillis().toUInt()

        configWifiProcessHandler?.let {
            it(GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG)
        }
        // Resends the request every second with an empty bssid until it is cancelled once the
        // search ends.
        val sendJob = moduleScope.launch(Dispatchers.IO) {
            while (true) {
                if (!isActive) {
                    break
                }
                requestConfigureNetwork(ssid, password, sn, "", needBind)
                delay(1000L)
            }
        }
        // Handed to provideWiFiCredentialsWithTimeout; its value after the join decides between
        // success and the timeout failure.
        val deviceFound = AtomicBoolean()
        GizWifiConfigLogReport.sharedInstance.appendEvent(
            GizConfigLog(
                GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE,
                "开始大循环",
            ),
        )
        configWifiProcessHandler?.let {
            it(GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE)
        }
        provideWiFiCredentialsJob = moduleScope.launch(Dispatchers.IO) {
            provideWiFiCredentialsWithTimeout(
                timeout,
                needBind,
                this@GizLanBaseDeviceHandler,
                ssid,
                password,
                sn,
                deviceFound
            )
        }
        // Waits for the search to finish; only then is the resend loop stopped and the running
        // marker cleared. A caller cancelled while waiting stops the search and the resend loop too.
        try {
            joinProvideWiFiCredentialsJob()
        } finally {
            sendJob.cancel()
        }
        GizLog.logger.d("provideWiFiCredentials config end")
        if (!deviceFound.get()) {
            configWifiProcessHandler?.let { it(GizWiFiActivatorEvent.WIFI_CONFIG_FAIL) }
            GizWifiConfigLogReport.sharedInstance.appendEvent(
                GizConfigLog(
                    GizWiFiActivatorEvent.WIFI_CONFIG_FAIL,
                    "配网失败, 超时",
                ),
            )
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT)
        } else {
            return Result.success(Unit)
        }
    }

    /**
     * Only ssid and password go into the datagram; sn, bssid and needBind appear in the log or not
     * at all. When encoding yields null nothing is sent, yet an empty
     * ConfigureNetworkResponseCommand is still returned.
     */
    override suspend fun sendWiFiCredentialsData(
        ssid: String,
        password: String,
        sn: UInt?,
        bssid: String?,
        needBind: Boolean?
    ): Result<ConfigureNetworkResponseCommand> {
        GizLog.logger.i("LanDeviceHandler sendWiFiCredentialsData via UDP - ssid: $ssid, bssid: $bssid")
        val encodeConfigureNetwork = encodeConfigureNetworkCommand(ssid, password) ?: return Result.success(ConfigureNetworkResponseCommand())
        writeToUDP(encodeConfigureNetwork)
        return Result.success(ConfigureNetworkResponseCommand())
    }

    /**
     * Without a known address nothing is sent and the result is a success holding null. Each call
     * opens a fresh DatagramSocket for a single packet, and thrown errors are logged and returned
     * as a failure.
     */
    private suspend fun writeToUDP(data: ByteArray): Result<Unit?> = withContext(Dispatchers.IO) {
        kotlin.runCatching {
            moduleProfileStream.value?.address?.let {
                val udpSocket = DatagramSocket()
                val packet = DatagramPacket(
                    data,
                    data.size,
                    InetAddress.getByName(it),
                    DEVICE_UDP_LISTEN_PORT,
                )
                udpSocket.send(packet)
                udpSocket.close()
            }
        }.onFailure {
            GizLog.logger.e("LanDevice writeToUDP failed: ${it.message}")
        }
    }
}
