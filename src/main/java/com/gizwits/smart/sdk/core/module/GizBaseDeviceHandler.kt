/*
 * Provides the shared core of a device's module link. Subclasses supply the raw transport through
 * writeData. onReceiveData joins incoming chunks into whole frames and publishes them on
 * receiveDataStream. Command methods subscribe to that stream, send an encoded request, and wait
 * with a timeout for the frame whose command code is the request's code plus one. The two
 * provideWiFiCredentials overloads use provideWiFiCredentialsJob as a one-run-at-a-time mark: each
 * connects, sends the credentials, then waits on a job in moduleScope that polls for the device to
 * register, and stopProvideWiFiCredentials cancels that job. Data-point, device-info, OTA-check
 * and cloud timer calls build on the same stream or on OpenApiDataSource.
 */
package com.gizwits.smart.sdk.core.module

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import android.util.Base64

import androidx.core.content.ContextCompat

import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.common.SnManage
import com.gizwits.smart.sdk.common.getWifiConfigAppendData
import com.gizwits.smart.sdk.core.capacity.BaseCapability
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.core.data.model.BoundDeviceList
import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo
import com.gizwits.smart.sdk.core.data.model.DeviceInfo
import com.gizwits.smart.sdk.core.data.model.DeviceInfoData
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.core.module.model.BindDeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.BindDeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.ConfigureNetworkRequestCommand
import com.gizwits.smart.sdk.core.module.model.ConfigureNetworkResponseCommand
import com.gizwits.smart.sdk.core.module.model.DataPointRequestCommand
import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstant
import com.gizwits.smart.sdk.core.module.model.DeviceNetworkStateCommand
import com.gizwits.smart.sdk.core.module.model.DeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.DeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.DeviceStateCommand
import com.gizwits.smart.sdk.core.module.model.LoginDeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.LoginDeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.ReadDataPointRequestCommand
import com.gizwits.smart.sdk.core.module.model.ReadDataPointResponseCommand
import com.gizwits.smart.sdk.core.module.model.ReadDeviceInfoRequestCommand
import com.gizwits.smart.sdk.core.module.model.ReadDeviceInfoResponseCommand
import com.gizwits.smart.sdk.core.module.model.WriteDataPointRequestCommand
import com.gizwits.smart.sdk.core.module.model.WriteDataPointResponseCommand
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.core.network.model.GizDeviceLocalTimerItem
import com.gizwits.smart.sdk.core.network.model.GizDeviceLocalTimerParams
import com.gizwits.smart.sdk.core.network.model.NetworkFetchQingKeConfigInfo
import com.gizwits.smart.sdk.exception.GizActivatorException
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.exception.GizOpenApiException
import com.gizwits.smart.sdk.exception.GizParseException
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizConfigLog
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.log.GizReportDevice
import com.gizwits.smart.sdk.lan.provideWiFiCredentialsWithTimeout
import com.gizwits.smart.sdk.log.GizWifiConfigLogReport
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAManager
import com.gizwits.smart.sdk.parser.BaseParser
import com.gizwits.smart.sdk.parser.GizCommandParser
import com.gizwits.smart.sdk.parser.WifiConfigParser
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retry

/**
 * Subclasses supply writeData, the only path for outgoing bytes, and deregister, which the init
 * block hooks to the device's deregistration. The status property reads the current value of
 * subscribeStatus.
 */
abstract class GizBaseDeviceHandler internal constructor(
    internal val associatedDevice: GizDeviceImpl
) : BaseCapability {
    /**
     * Set by the GizWiFiActivatorEvent provisioning overload and invoked by
     * stopProvideWiFiCredentials with WIFI_CONFIG_CANCEL. It stays set after a run ends, so a
     * later stop with no run in progress does not call it, because that path is guarded by
     * provideWiFiCredentialsJob.
     */
    var configWifiProcessHandler: ((GizWiFiActivatorEvent) -> Unit)? = null

    /**
     * Source of the configSn that the ProvideWiFiCredentialsEvent overload packs into the
     * configuration frame and passes to the registration poll.
     */
    internal val snManage: SnManage = SnManage()
    /**
     * Non-null means a provisioning run holds the mark, and both overloads refuse to start while
     * it is set. During set-up it holds a placeholder Job from holdProvideWiFiCredentialsJob.
     * While polling it holds the launched poll job. joinProvideWiFiCredentialsJob and the failure
     * paths set it back to null.
     */
    internal var provideWiFiCredentialsJob: Job? = null
    /**
     * Set by stopProvideWiFiCredentials and cleared at the start of the
     * ProvideWiFiCredentialsEvent overload. When no device was found, it lets that overload report
     * CANCELLED instead of TIMEOUT.
     */
    private val provideWiFiCredentialsStoppedByUser: AtomicBoolean = AtomicBoolean(false)
    /**
     * Collector started by startConfigNetworkMonitor. At most one runs, because each start cancels
     * the previous one.
     */
    internal var deviceResponseMonitorJob: Job? = null
    /**
     * Because the device job is the parent, cancelling it cancels everything launched in
     * moduleScope. Because this is a SupervisorJob, one failing child does not cancel its siblings
     * or the device job.
     */
    protected val moduleJob: Job = SupervisorJob(associatedDevice.deviceJob)
    /**
     * The context holds only a Job, so launches that name no dispatcher run on
     * Dispatchers.Default.
     */
    val moduleScope = CoroutineScope(moduleJob)
    val isConnectToModuleStream = MutableStateFlow(false)

    /**
     * subscribeDp passes frames only while this is true. subscribeIsLogin exposes it read-only as
     * a StateFlow.
     */
    val isModuleLoginStream = MutableStateFlow(false)
    override fun subscribeIsLogin(): StateFlow<Boolean> = isModuleLoginStream
    override fun getIsLogin(): Boolean = isModuleLoginStream.value

    /**
     * Bytes of the frame being assembled. Empty means no frame is in progress, and onReceiveData
     * then starts a frame only from a chunk whose header matches.
     */
    internal var tmpRawData = byteArrayOf()
    /**
     * Bytes still missing from the frame in tmpRawData. It can go negative when the last chunk
     * carries extra bytes.
     */
    internal var tmpDataRemainLen = 0

    val CONNECT_TIMEOUT = 6000L

    /**
     * Shared OpenApiDataSource instance used for the cloud calls in provisioning and registration
     * lookups.
     */
    val openApiDataSource = OpenApiDataSource.getInstance()
    /**
     * Reads the version strings from the device over this link, picks the pair that belongs to
     * firmwareType, and lets OTAManager ask the cloud. The device id is required because the cloud
     * check is keyed by it.
     */
    override suspend fun checkUpdate(firmwareType: GizOTAFirmwareType): Result<CheckUpdateResultInfo> {
        GizLog.logger.i("start check ble Update firmwareType: $firmwareType ${associatedDevice[DeviceAttribute.DeviceId]}")
        GizLog.logger.d("有无DeviceId: ${associatedDevice[DeviceAttribute.DeviceId] != null}")
        // A device without a device id (not bound) reports "no new version" as success, not as an
        // error. The check URL takes the device id (app/otaPushRecord/ota/updateAndCheck/{deviceId}).
        if (associatedDevice[DeviceAttribute.DeviceId] == null) {
            return Result.success(
                CheckUpdateResultInfo(
                    "", "", "",
                    pushRecordId = null,
                    otaFirmwareInfos = null,
                    pushNoticeType = null
                )
            )
        }
        // A command round trip that waits up to DEFAULT_COMMAND_TIMEOUT_MILLIS (2500 ms). A
        // timeout or decode failure is returned unchanged as this call's failure.
        val deviceInfoResult = getDeviceInfo()
        deviceInfoResult.onFailure {
            return Result.failure(it)
        }
        val deviceInfo = deviceInfoResult.getOrNull()

        val currentVer: String?
        val softVer: String?
        when (firmwareType) {
            GizOTAFirmwareType.Module -> {
                currentVer = deviceInfo?.moduleHardVersion
                softVer = deviceInfo?.moduleSoftVersion
            }

            GizOTAFirmwareType.MCU -> {
                currentVer = deviceInfo?.mcuHardVersion
                softVer = deviceInfo?.mcuSoftVersion
            }
        }
        // The soft version is required and its absence gives PARAM_INVALID. A missing hard version
        // is passed on as an empty string instead.
        if (softVer == null) {
            return Result.failure(GizException.GIZ_SDK_PARAM_INVALID)
        }
        // The !! holds because a null device id already returned at the top of the method.
        return OTAManager(
            GizSDKManagerImpl.applicationContext,
            associatedDevice[DeviceAttribute.DeviceId]!!,
            firmwareType,
            currentVer ?: "",
            softVer
        ).checkUpdate()
    }

    /**
     * Only acts while a run holds the mark, and otherwise it is a no-op that still returns
     * success. The stop flag is set before the cancel so the waiting overload reads it once its
     * join returns. Cancelling the placeholder Job during set-up makes the GizWiFiActivatorEvent
     * overload skip launching its poll. Clearing the field makes the other overload skip its
     * launch.
     */
    override fun stopProvideWiFiCredentials(): Result<Unit> {
        if (provideWiFiCredentialsJob != null) {
            provideWiFiCredentialsStoppedByUser.set(true)
            configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_CANCEL)
            GizWifiConfigLogReport.sharedInstance.appendEvent(
                GizConfigLog(GizWiFiActivatorEvent.WIFI_CONFIG_CANCEL, "取消配网")
            )
            provideWiFiCredentialsJob?.cancel()
            provideWiFiCredentialsJob = null
            GizWifiConfigLogReport.sharedInstance.clean()
        }
        return Result.success(Unit)
    }

    /**
     * Removes the colons and pads one-character octets with a leading zero, for example
     * "1:23:4:56:7:89" becomes "012304560789". Longer parts and letter case pass through
     * unchanged, and an empty input gives an empty result.
     */
    internal fun formatBSSID(bssid: String): String {
        if (bssid.isEmpty()) {
            return ""
        }
        val parts = bssid.split(":")
        // Pad single-digit octets with a leading zero
        val formattedParts = parts.map { part -> if (part.length == 1) "0$part" else part }
        return formattedParts.joinToString("")
    }

    /**
     * Android reports a readable SSID inside double quotes. One surrounding pair is removed, so
     * "\"Home\"" becomes Home. A null SSID becomes the text "Unknown SSID".
     */
    internal fun getCleanSSID(wifiInfo: WifiInfo): String {
        var ssid: String? = wifiInfo.ssid
        if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length - 1)
        }
        return ssid ?: "Unknown SSID"
    }

    /**
     * Android hides the SSID and BSSID unless location services are on and fine location is
     * granted. The method therefore returns null when neither the network nor the GPS provider is
     * enabled, when the permission is missing, or when no connection info exists. On success the
     * SSID is unquoted and the BSSID is in formatBSSID form.
     */
    internal fun getCurrentWiFiInfo(context: Context): WifiInfoResult? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        ) {
            GizLog.logger.w("Cannot get bssid, Location services are disabled")
            return null
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            GizLog.logger.w("Cannot get bssid, Location permission not granted")
            return null
        }
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo: WifiInfo? = wifiManager.connectionInfo
        return if (wifiInfo != null) {
            val ssid = getCleanSSID(wifiInfo)
            val bssid = wifiInfo.bssid ?: ""
            WifiInfoResult(ssid, formatBSSID(bssid))
        } else {
            GizLog.logger.w("No WiFi connection")
            null
        }
    }

    /**
     * Returns the phone's ANDROID_ID, which fetchQingKeConfigInfoIfNeeded sends as the requesting
     * phone's identifier.
     */
    @SuppressLint("HardwareIds")
    internal fun getDeviceUniqueId(): String {
        return Settings.Secure.getString(
            GizSDKManagerImpl.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    /**
     * Open so subclasses can query registration differently. This default asks the cloud by SSID,
     * password and product key.
     */
    open suspend fun fetchDeviceRegistrationInfo(
        ssid: String,
        password: String,
        sn: UInt
    ): Result<List<DeviceRegistrationInfo>> {
        val productKey = associatedDevice.productKey

        return openApiDataSource.fetchDeviceRegistrationInfo(ssid, password, productKey, null, null)
    }

    /**
     * Called by the GizWiFiActivatorEvent overload instead of the registration lookup when binding
     * to the user is requested.
     */
    open suspend fun fetchBoundDeviceList(): Result<BoundDeviceList> {
        return openApiDataSource.fetchBoundDeviceList()
    }

    /**
     * Used by the GizWiFiActivatorEvent overload's reconnect loop, so a subclass can connect
     * differently for provisioning than for normal use. The default is a plain connect.
     */
    protected open suspend fun connectForProvisioning(): Result<Unit> {
        return this.connect()
    }

    /**
     * Frame length comes from the header chunk: total = len + 4 + lenByteCount. For example, with
     * len 10, lenByteCount 1 and a first chunk of 8 bytes, 7 bytes remain, and a following 7-byte
     * chunk brings the count to 0 and emits the 15-byte frame. A chunk without a matching header
     * that arrives while no frame is in progress is dropped.
     */
    protected open fun onReceiveData(value: ByteArray) {
        GizLog.logger.i("onReceiveData: ${value.toHexString()}")
        // This parse is used only to check the header and read the length fields. The full frame
        // is decoded later by whoever collects the stream.
        val baseData = BaseParser().apply {
            this.parse(value)
        }
        // A chunk whose header matches while a frame is in progress goes to the else branch and is
        // appended as a continuation.
        if (baseData.isMatchHeader && tmpRawData.isEmpty()) {
            tmpRawData = value
            tmpDataRemainLen = baseData.len.toInt() - value.size + 4 + baseData.lenByteCount
        } else if (tmpRawData.isNotEmpty()) {
            tmpRawData += value
            tmpDataRemainLen -= value.size
        }
        GizLog.logger.i("baseData: $baseData")
        GizLog.logger.i("tmpDataRemainLen: $tmpDataRemainLen, tmpRawData: ${tmpRawData.toHexString()}")
        if (tmpDataRemainLen <= 0 && tmpRawData.isNotEmpty()) {
            // tryEmit never suspends. With replay 0, a frame emitted while nobody collects is
            // lost, and with one buffer slot a slow collector loses the older frame.
            receiveDataStream.tryEmit(tmpRawData)
            tmpDataRemainLen = 0
            tmpRawData = byteArrayOf()
            return
        }
        GizLog.logger.i("have not received all data")
    }

    /**
     * Each frame reaches only the collectors that were subscribed at the moment it was emitted.
     * This is why the command methods subscribe before they send.
     */
    protected val receiveDataStream = MutableSharedFlow<ByteArray>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Ties this handler's teardown to the device: deregistering the device runs the subclass's
     * deregister.
     */
    init {
        associatedDevice.onDeregister { deregister() }
    }

    /**
     * Each collector subscribes separately to the shared flow and sees every frame emitted after
     * it subscribed. The log line is written once per collector.
     */
    fun receiveCommandStream(): Flow<ByteArray> = receiveDataStream.onEach {
        GizLog.logger.i("receiveDataStream onReceive: ${it.toHexString()}")
    }

    /**
     * Turns writeData's nullable error into a Result. runBlocking makes the calling thread wait
     * for the write. The moduleScope job is its parent, so cancelling the device or module job
     * cancels the write.
     */
    open suspend fun sendWiFiCredentialsData(data: ByteArray): Result<Unit> = runBlocking(moduleScope.coroutineContext) {
        val res = writeData(data)
        res?.let {
            return@runBlocking Result.failure(it)
        }
        return@runBlocking Result.success(Unit)
    }

    /**
     * Cancels any earlier monitor so only one collector handles provisioning replies. Each frame
     * goes first to ConfigMonitorCollector, then through the network-state check below. Must be
     * started before the credentials are sent, or replies emitted in between are missed.
     */
    protected fun startConfigNetworkMonitor(eventHandler: (event: ProvideWiFiCredentialsEvent) -> Unit) {
        deviceResponseMonitorJob?.cancel()
        deviceResponseMonitorJob = moduleScope.launch {
            // The config replies (acknowledgement, router result, QingKe's JSON) are read by
            // ConfigMonitorCollector; the network state below.
            val configReplies = ConfigMonitorCollector(this@GizBaseDeviceHandler, eventHandler)
            receiveCommandStream().collect {
                configReplies.emit(it)
                try {
                    var bytesToParse = it
                    // A leading 0xFF byte is removed before parsing. An empty frame throws here,
                    // and the catch below logs it and moves on to the next frame.
                    if (it[0] == 0xFF.toByte()) {
                        bytesToParse = it.copyOfRange(1, it.size)
                    }

                    val baseData = BaseParser()
                    baseData.parse(bytesToParse)
                    GizLog.logger.i("baseData: $baseData")

                    if (!baseData.isMatchHeader) {
                        return@collect
                    }

                    // Only the DeviceNetworkState command is acted on. An unassociated station
                    // reports ROUTER_NO_CONNECT, a connected one reports ROUTER_CONNECT_SUCCESS,
                    // and every other status or command is ignored.
                    when (baseData.cmd) {
                        DeviceStateCommand.DeviceNetworkState.code -> {
                            val response = DeviceNetworkStateCommand().apply {
                                parse(bytesToParse)
                            }
                            GizLog.logger.i("NetworkStateResponse: $response")
                            when (response.networkStatus) {
                                DeviceInfo.NETWORK_STA_UNASSOCIATED -> {
                                    eventHandler(ProvideWiFiCredentialsEvent.GIZ_ROUTER_NO_CONNECT)
                                }

                                DeviceInfo.NETWORK_WIFI_CONNECTED -> {
                                    eventHandler(ProvideWiFiCredentialsEvent.GIZ_ROUTER_CONNECT_SUCCESS)
                                }

                                else -> {}
                            }
                        }

                        else -> {}
                    }
                } catch (e: Exception) {
                    // A bad frame is logged and does not stop collection, because the catch sits
                    // inside the collect lambda.
                    GizLog.logger.e(e, "ConfigNetworkMonitor")
                }
            }
        }
    }

    /**
     * Ends the monitor started by startConfigNetworkMonitor. Safe to call when none is running,
     * since the cancel is null-guarded.
     */
    protected fun stopConfigNetworkMonitor() {
        deviceResponseMonitorJob?.cancel()
        deviceResponseMonitorJob = null
    }

    /**
     * Reconnects only when the status is ONLINE and this handler is not the device's LAN capacity.
     * In every other case it returns success without connecting. Any connect failure is reported
     * as CONNECTION_REFUSED, whatever its cause.
     */
    private suspend fun ensureDeviceConnected(): Result<Unit> {
        // Takes the status as it is right now and does not wait for a change.
        val status = subscribeStatus().first()
        val isLanHandler = associatedDevice[DeviceAttribute.LanCapacity] === this
        if (status != CapacityStatus.ONLINE || isLanHandler) {
            return Result.success(Unit)
        }

        val res = connect()
        if (res.isFailure) {
            return Result.failure(GizConnectException.GIZ_SDK_CONNECTION_REFUSED)
        }

        return Result.success(Unit)
    }

    /**
     * Returns a BSSID only when the device's BLE capability exists, its module profile enables
     * supportFuzzyConfig, and the phone is on the same SSID. A missing capability or profile, or a
     * different network, gives "". The SSID is compared exactly against the unquoted current SSID.
     */
    private fun getBssidIfSupported(ssid: String): String {
        val bleCapability = associatedDevice[DeviceAttribute.BleCapacity]
        val supportFuzzyConfig = bleCapability?.moduleProfile?.supportFuzzyConfig ?: return ""

        if (supportFuzzyConfig) {
            val currentWifiInfo = getCurrentWiFiInfo(GizSDKManagerImpl.applicationContext)
            return if (currentWifiInfo != null && currentWifiInfo.ssid == ssid) {
                currentWifiInfo.bssid
            } else {
                ""
            }
        }

        return ""
    }

    /**
     * Success(null) means a non-QingKe product that needs no extra fields. For QingKe products,
     * any fetch error and any empty bindCode, activationUrl or userToken all become
     * CONFIG_SEND_FAILED.
     */
    private suspend fun fetchQingKeConfigInfoIfNeeded(): Result<NetworkFetchQingKeConfigInfo?> {
        if (!GizConfiguration.isQingKeProduct(associatedDevice.productKey)) {
            return Result.success(null)
        }

        val deviceUniqueId = getDeviceUniqueId()
        GizLog.logger.i("Device unique ID: $deviceUniqueId")
        // The cloud request runs on the IO dispatcher, so the caller's thread is not used for the
        // network call.
        val qingKeConfigInfoResult = withContext(Dispatchers.IO) {
            openApiDataSource.fetchQingKeConfigInfo(
                deviceUniqueId,
                associatedDevice.productKey,
                associatedDevice.mac
            )
        }
        qingKeConfigInfoResult.onFailure {
            GizLog.logger.e(it, "fetchQingKeConfigInfo error")
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
        }
        val qingKeConfigInfo = qingKeConfigInfoResult.getOrThrow()
        GizLog.logger.i("qingKeConfigInfo=$qingKeConfigInfo")
        if (qingKeConfigInfo.bindCode.isEmpty()
            || qingKeConfigInfo.activationUrl.isEmpty()
            || qingKeConfigInfo.userToken.isEmpty()
        ) {
            GizLog.logger.e(
                GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED,
                "bindCode, activationUrl, userToken must not be null"
            )

            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
        }

        return Result.success(qingKeConfigInfo)
    }

    /**
     * The timeout goes straight to withTimeoutOrNull, so here it is in milliseconds. The found
     * device is returned only if deviceFound was set. A timeout, a cancel, or a loop exit without
     * a match gives null.
     */
    private suspend fun pollDeviceRegistrationStatus(
        ssid: String,
        password: String,
        configSn: Int,
        qingKeConfigInfo: NetworkFetchQingKeConfigInfo?,
        timeout: Long,
        processHandler: (event: ProvideWiFiCredentialsEvent) -> Unit
    ): DeviceRegistrationInfo? {
        // awaitDeviceRegistration writes these from the IO job, and this method reads them after
        // the join. The atomics carry the result across threads.
        val deviceFound = AtomicBoolean()
        val resDevice = AtomicReference<DeviceRegistrationInfo?>()

        // The job is stored so stopProvideWiFiCredentials can cancel it. The join below returns on
        // a timeout, a cancel or loop exit, whichever comes first. A stop during the set-up has
        // cleared the held job; then nothing is launched.
        provideWiFiCredentialsJob = if (provideWiFiCredentialsJob == null) null else moduleScope.launch(Dispatchers.IO) {
            withTimeoutOrNull(timeout) {
                awaitDeviceRegistration(
                    this@GizBaseDeviceHandler, ssid, password, configSn,
                    AtomicReference<NetworkFetchQingKeConfigInfo?>(qingKeConfigInfo),
                    processHandler, deviceFound, resDevice
                )
            }
        }
        // Also clears the mark. If this coroutine is cancelled during the join, the poll job is
        // cancelled with it.
        joinProvideWiFiCredentialsJob()

        return if (deviceFound.get()) {
            resDevice.get()
        } else {
            null
        }
    }

    /**
     * Marks a provisioning run from its running check on, so a second call during its set-up is
     * refused too; the caller's cancellation during the set-up gives the mark back.
     */
    private suspend fun holdProvideWiFiCredentialsJob(): Job {
        val setUpJob = Job()
        provideWiFiCredentialsJob = setUpJob
        // Fires when the caller's whole job completes, including by cancellation, not when this
        // function returns. The identity check keeps it from clearing a later run's job or the
        // poll job that replaced the placeholder.
        coroutineContext.job.invokeOnCompletion { if (provideWiFiCredentialsJob === setUpJob) provideWiFiCredentialsJob = null }
        return setUpJob
    }

    /** Waits for the provisioning job, then clears it; a caller cancelled while waiting ends it too. */
    internal suspend fun joinProvideWiFiCredentialsJob() {
        // A normal join ends with a cancel that has no effect. The finally block covers the case
        // where the caller is cancelled while waiting.
        try {
            provideWiFiCredentialsJob?.join()
        } finally {
            provideWiFiCredentialsJob?.cancel()
            provideWiFiCredentialsJob = null
        }
    }

    /**
     * Order: take the mark, connect, report GIZ_CONNECT_SUCCESS, start the reply monitor, build
     * sn, BSSID and QingKe fields, send the packet about three times, then poll for registration.
     * Each early failure releases the mark. The failure paths after the monitor starts also stop
     * the monitor.
     */
    override suspend fun provideWiFiCredentials(
        ssid: String,
        password: String,
        timeout: Long,
        processHandler: (ProvideWiFiCredentialsEvent) -> Unit
    ): Result<DeviceRegistrationInfo> {
        if (provideWiFiCredentialsJob != null) {
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING)
        }
        holdProvideWiFiCredentialsJob()
        // Cleared per run so a stop left over from an earlier run cannot turn this run's timeout
        // into CANCELLED.
        provideWiFiCredentialsStoppedByUser.set(false)

        ensureDeviceConnected().onFailure {
            provideWiFiCredentialsJob = null
            return Result.failure(it)
        }

        // Reported even when ensureDeviceConnected skipped connecting.
        processHandler(ProvideWiFiCredentialsEvent.GIZ_CONNECT_SUCCESS)

        startConfigNetworkMonitor(processHandler)

        val configSn = snManage.getSnValue()
        val bssid = getBssidIfSupported(ssid)

        val qingKeConfigInfo = fetchQingKeConfigInfoIfNeeded().getOrElse {
            provideWiFiCredentialsJob = null
            stopConfigNetworkMonitor()
            return Result.failure(it)
        }

        val bindCode = qingKeConfigInfo?.bindCode
        val activationUrl = qingKeConfigInfo?.activationUrl
        val userToken = qingKeConfigInfo?.userToken

        // This resolves to the private Int-sn overload. That overload sends three times with 1000
        // ms pauses, so roughly 3 s pass before it returns.
        requestConfigureNetwork(ssid, password, configSn, bssid, bindCode, activationUrl, userToken)
            .onFailure {
                provideWiFiCredentialsJob?.cancel()
                provideWiFiCredentialsJob = null
                stopConfigNetworkMonitor()
                return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
            }.onSuccess {
                // Both events fire together once any send succeeded. No device acknowledgement is
                // awaited here, because the monitor handles replies separately.
                processHandler(ProvideWiFiCredentialsEvent.GIZ_CONFIG_SEND_SUCCESS)
                processHandler(ProvideWiFiCredentialsEvent.GIZ_CONFIG_RECV_SUCCESS)
            }

        val resDevice = pollDeviceRegistrationStatus(
            ssid,
            password,
            configSn,
            qingKeConfigInfo,
            timeout,
            processHandler
        )

        // Disconnect and monitor stop run on every path after polling, whether or not the device
        // was found.
        disConnect()
        stopConfigNetworkMonitor()

        // A found device wins, then a user stop, and any other case is a timeout.
        if (resDevice != null) {
            return Result.success(resDevice)
        } else if (provideWiFiCredentialsStoppedByUser.get()) {
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_CANCELLED)
        }
        return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT)
    }

    override suspend fun provideWiFiCredentials(
        ssid: String,
        password: String,
        timeout: Long,
        processHandler: (GizWiFiActivatorEvent) -> Unit,
        bindWithUid: Boolean?,
    ): Result<Unit> {
        // A null bindWithUid means no binding, so the registration lookup is used instead of the
        // bound list.
        var needBind = bindWithUid ?: false
        // 配网进行中则直接返回失败
        if (provideWiFiCredentialsJob != null) {
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING)
        }
        // Kept locally because the field is replaced later. Its cancellation by
        // stopProvideWiFiCredentials is what stops the poll from launching.
        val setUpJob = holdProvideWiFiCredentialsJob()

        // Stored on the handler so stopProvideWiFiCredentials can report WIFI_CONFIG_CANCEL
        // through it.
        configWifiProcessHandler = processHandler
        configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_WIFI_CONFIG)
        GizWifiConfigLogReport.sharedInstance.initData(
            associatedDevice.productKey ?: "",
            ssid,
            0,
            timeout.toInt(),
            false
        )
        GizWifiConfigLogReport.sharedInstance.updateDevice(
            GizReportDevice(
                associatedDevice.mac,
                associatedDevice.productKey
            )
        )
        GizWifiConfigLogReport.sharedInstance.appendEvent(
            GizConfigLog(
                GizWiFiActivatorEvent.START_WIFI_CONFIG,
                "开始配网"
            )
        )

        // Read once, before connecting. If the device is not ONLINE, the reconnect loop is skipped
        // and sending starts without a new connection.
        val state = subscribeStatus().first()

        configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_CONNECT_DEVICE)
        GizWifiConfigLogReport.sharedInstance.appendEvent(
            GizConfigLog(
                GizWiFiActivatorEvent.START_CONNECT_DEVICE,
                "开始连接"
            )
        )
        // 已在线时重新建立连接
        if (state == CapacityStatus.ONLINE) {
            // 尝试三次
            var retryConnect = 3
            // Up to three attempts with no pause between them. The counter goes 3→2 (fail, retry),
            // 2→1 (fail, retry), and 1→0 (fail: report, release the mark, return
            // CONNECTION_REFUSED).
            while (true) {
                retryConnect -= 1
                val connectRes = connectForProvisioning()
                if (connectRes.isFailure) {
                    if (retryConnect != 0) {
                        GizLog.logger.w("provideWiFiCredentials: connect device fail, ready retry.")
                        continue
                    }
                    GizWifiConfigLogReport.sharedInstance.appendEvent(
                        GizConfigLog(
                            GizWiFiActivatorEvent.CONNECT_DEVICE_FAIL,
                            "连接失败"
                        )
                    )
                    configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.CONNECT_DEVICE_FAIL)
                    GizWifiConfigLogReport.sharedInstance.appendEvent(
                        GizConfigLog(
                            GizWiFiActivatorEvent.WIFI_CONFIG_FAIL,
                            "配网失败，连接失败"
                        )
                    )
                    GizLog.logger.e("provideWiFiCredentials: connect device fail. process end.")
                    provideWiFiCredentialsJob = null
                    return Result.failure(GizConnectException.GIZ_SDK_CONNECTION_REFUSED)
                }
                configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.CONNECT_DEVICE_SUCCESS)
                GizLog.logger.e("provideWiFiCredentials: connect device success.")
                GizWifiConfigLogReport.sharedInstance.appendEvent(
                    GizConfigLog(
                        GizWiFiActivatorEvent.CONNECT_DEVICE_SUCCESS,
                        "连接成功"
                    )
                )
                break
            }
        }
        // sn采用时间戳
        val sn =
            (System.currentTimeMillis() and 0xFFFFFFFF).toUInt()
        var currentBSSID = "";
        val currentWifiInfo = getCurrentWiFiInfo(GizSDKManagerImpl.applicationContext)
        // Quotes are stripped from both names before comparing. Only a matching network
        // contributes its BSSID, and any other case sends an empty BSSID.
        if (currentWifiInfo != null && currentWifiInfo.ssid.removeSurrounding("\"") == ssid.removeSurrounding(
                "\""
            )
        ) {
            currentBSSID = currentWifiInfo.bssid;
        }
        GizLog.logger.d("currentWifiInfo " + currentWifiInfo);
        // 向服务器获取绑定列表或设备注册信息
        if (needBind) {
            fetchBoundDeviceList()
        } else {
            fetchDeviceRegistrationInfo(ssid, password, sn)
        }

        val deviceFound = AtomicBoolean()

        configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG)
        // Resolves to the public UInt overload, which appends the extra fields to the password and
        // tries up to three times.
        val sendDataResult = requestConfigureNetwork(ssid, password, sn, currentBSSID, needBind);
        sendDataResult.exceptionOrNull()?.let { exception ->
            GizLog.logger.e("requestConfigureNetwork fail " + GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
            // 配网结束不用管连接状态，统一非连接态
            provideWiFiCredentialsJob?.cancel()
            provideWiFiCredentialsJob = null
            configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG_FAIL)
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
        }
        if (sendDataResult.isSuccess) {
            configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG_SUCCESS)
            configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_RECV_SUCCESS)
        }

        // The job is launched in moduleScope, so deregistration, device shutdown or
        // stopProvideWiFiCredentials can cancel it. It polls the cloud (bound list or registration
        // info) until the device shows up or the timeout (seconds) ends it; deviceFound stays false then.
        // A stop during the set-up has cancelled the held job; then nothing is launched.
        provideWiFiCredentialsJob = if (setUpJob.isCancelled) null else moduleScope.launch(Dispatchers.IO) {
            provideWiFiCredentialsWithTimeout(timeout, needBind, this@GizBaseDeviceHandler, ssid, password, sn, deviceFound)
        }

        // Returns when the poll ends, times out or is cancelled, and clears the mark. If nothing
        // was launched because of a stop during set-up, it only clears the mark.
        joinProvideWiFiCredentialsJob()

        GizLog.logger.d("provideWiFiCredentials config end")

        disConnect();

        // deviceFound is set only when the cloud lists the device, so anything else is a timeout failure.
        if (!deviceFound.get()) {
            configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_FAIL)
            GizWifiConfigLogReport.sharedInstance.appendEvent(
                GizConfigLog(
                    GizWiFiActivatorEvent.WIFI_CONFIG_FAIL,
                    "配网失败, 超时"
                )
            )
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT)
        }

        return Result.success(Unit)
    }

    /**
     * The data points are encoded with the device's data-point config, Base64-wrapped, and sent as
     * a write request. It succeeds when a reply arrives with the request code plus one or the
     * NEW_DATA_POINT code, within 2500 ms. The decoded reply is then dropped to Unit.
     */
    override suspend fun sendDp(vararg dps: Pair<String, Any?>): Result<Unit> {
        val tag = associatedDevice.mac

        GizLog.logger.i("[$tag]start sendDp: ${dps.joinToString(", ") { "${it.first}: ${it.second}" }}")
        val encodeWriteDP = GizCommandParser.encodeWriteDataPoint(
            associatedDevice[DeviceAttribute.DataPointConfigText]
                ?: return Result.failure(GizParseException.GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE),
            *dps
        )
        val encodeWriteDPResult = encodeWriteDP.onFailure {
            GizLog.logger.w(it, "[$tag]Parse sendDp Error")
            return Result.failure(it)
        }
        val valueString = Base64.encodeToString(encodeWriteDPResult.getOrThrow(), Base64.NO_WRAP)

        val parseResult = writeCommandWithCallback(
            WriteDataPointRequestCommand(valueString),
            WriteDataPointResponseCommand::class.java,
            intArrayOf(DeviceCommandConstant.NEW_DATA_POINT.commandCode)
        )
        parseResult.onSuccess {
            GizLog.logger.i("[$tag]SendDp Successful")
        }
        parseResult.onFailure {
            GizLog.logger.w(it, "[$tag]SendDp Error")
        }

        return parseResult.map {}
    }

    /**
     * Only the request code plus one counts as the reply. The reply is decoded with the same fixed
     * SN and the NEW_DATA_POINT code, against the config text read once at the start. A null dps
     * is passed to the encoder as is.
     */
    override suspend fun getDp(dps: JsonArray?): Result<JsonObject> {
        val tag = associatedDevice.mac

        GizLog.logger.i("[$tag]start getDp: $dps")

        val dpsConfigText =
            associatedDevice[DeviceAttribute.DataPointConfigText]
                ?: return Result.failure(GizParseException.GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE)
        val encodeReadDP = GizCommandParser.encodeReadDataPoint(
            dpsConfigText,
            dps
        )
        val encodeReadDPResult = encodeReadDP.onFailure {
            GizLog.logger.w(it, "[$tag]Parse GetDp Error")
            return Result.failure(it)
        }

        val dpValue = encodeReadDPResult.getOrThrow()
        val cmdNo = DataPointRequestCommand.SN

        val parseResult = writeCommandWithCallback(
            ReadDataPointRequestCommand(Base64.encodeToString(dpValue, Base64.NO_WRAP), cmdNo),
            ReadDataPointResponseCommand::class.java,
            intArrayOf()
        )
        parseResult.onSuccess {
            GizLog.logger.i("[$tag]Send getDp Successful")
        }
        parseResult.onFailure {
            GizLog.logger.w(it, "[$tag]GetDp Error")
        }

        return parseResult.mapCatching {
            GizCommandParser.decodeDataPoint(
                dpsConfigText,
                it.data,
                cmdNo,
                DeviceCommandConstant.NEW_DATA_POINT.commandCode
            ).getOrThrow()
        }
    }

    /**
     * The pipeline keeps logged-in frames with one of three data-point codes and drops frames that
     * fail state decoding. A data-point decode failure throws from mapToDataPoint, so retry
     * resubscribes with no limit and the failing frame is lost. Decoding runs on
     * Dispatchers.Default.
     */
    override fun subscribeDp(): Flow<JsonObject> {
        return receiveCommandStream()
            .filter { getIsLogin() }
            .filterDeviceCommand(
                DeviceCommandConstant.OLD_DATA_POINT.commandCode + 1,
                DeviceCommandConstant.NEW_DATA_POINT.commandCode,
                DeviceCommandConstant.NEW_DATA_POINT.commandCode + 1,
            )
            .mapToDeviceStateCommand(DataPointStateCommand::class.java)
            .mapNotNull { it.getOrNull() }
            .mapToDataPoint()
            .flowOn(Dispatchers.Default)
            .retry()
    }

    /**
     * The DeviceInfo is built positionally from the reply's four version strings: wifi hard, wifi
     * soft, mcu hard, then mcu soft. checkUpdate reads this result to choose version strings.
     */
    override suspend fun getDeviceInfo(): Result<DeviceInfoData> {
        val tag = associatedDevice.mac
        GizLog.logger.i("[$tag]start getDeviceInfo")
        val parseResult =
            writeCommandWithCallback(
                ReadDeviceInfoRequestCommand, ReadDeviceInfoResponseCommand::class.java, intArrayOf()
            )
        parseResult.onFailure {
            GizLog.logger.w(it, "[$tag]GetDeviceInfo Error")
        }

        parseResult.onSuccess { deviceInfo ->
            GizLog.logger.i("[$tag]GetDeviceInfo Successful: $deviceInfo.toString()")
        }

        return parseResult.map {
            DeviceInfo(
                it.wifiHardVersion,
                it.wifiSoftVersion,
                it.mcuHardVersion,
                it.mcuSoftVersion,
            )
        }
    }

    /**
     * Writes a fixed raw frame and does not wait for a reply. The write's error is ignored, so the
     * result is always success.
     */
    override suspend fun queryResetFlag(): Result<Unit> {
        val tag = associatedDevice.mac
        GizLog.logger.i("[$tag]start queryResetFlag")

        val deviceRequestCommand =
            byteArrayOf(0x00, 0x00, 0x00, 0x03, 0x03, 0x00, 0x00, 0x61)

        writeData(deviceRequestCommand)

        return Result.success(Unit)
    }

    /**
     * Invoked through the onDeregister hook registered in init.
     */
    protected abstract fun deregister()

    /**
     * Every outgoing byte passes through here. It returns null on success, or the error that
     * stopped the write.
     */
    protected abstract suspend fun writeData(data: ByteArray): Throwable?

    override val status: CapacityStatus
        get() = subscribeStatus().value

    /**
     * On success the returned passcode is stored on the device as DevicePasscode, which
     * loginDevice then uses in authentication.
     */
    private suspend fun bindDevice(): Result<BindDeviceResponseCommand> {
        val tag = associatedDevice.mac
        GizLog.logger.i("[$tag]Start BindDevice")
        val parseResult = writeCommandWithCallback(
            BindDeviceRequestCommand,
            BindDeviceResponseCommand::class.java,
            intArrayOf()
        )
        parseResult.onFailure {
            GizLog.logger.d(it, "[$tag]BindDevice Error")
        }
        parseResult.onSuccess {
            GizLog.logger.i("[$tag]BindDevice Successful")
            associatedDevice.set(DeviceAttribute.DevicePasscode, it.passcode)
        }
        return parseResult
    }

    internal suspend fun loginDevice(passcode: String): Result<LoginDeviceResponseCommand> {
        return writeCommandWithCallback(
            LoginDeviceRequestCommand(passcode),
            LoginDeviceResponseCommand::class.java,
            intArrayOf()
        )
    }

    /**
     * Bind then log in. A bind failure passes through unchanged, since map on a failure keeps the
     * failure. The login reply's isLoginSuccess becomes the Boolean result.
     */
    protected open suspend fun authentication(): Result<Boolean> {
        val bindDeviceResult = bindDevice()
        if (!bindDeviceResult.isSuccess) {
            return bindDeviceResult.map { false }
        }
        associatedDevice.set(DeviceAttribute.DevicePasscode, bindDeviceResult.getOrThrow().passcode)
        return loginDevice(associatedDevice[DeviceAttribute.DevicePasscode]!!).map {
            it.isLoginSuccess
        }
    }

    private suspend fun requestConfigureNetwork(
        ssid: String,
        password: String,
        sn: Int,
        bssid: String,
        bindCode: String?,
        activationUrl: String?,
        userToken: String?
    ): Result<ConfigureNetworkResponseCommand> {
        // QingKe products must carry all three extra fields, or the send fails before anything is
        // written. Gizwits cloud products pack only the SSID and password. Any other product also
        // packs the sn and BSSID.
        val configData = when {
            GizConfiguration.isQingKeProduct(associatedDevice.productKey) -> {
                if (bindCode == null || activationUrl == null || userToken == null) {
                    GizLog.logger.e(
                        GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED,
                        "bindCode, activationUrl, userToken must not be null"
                    )
                    return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
                }
                WifiConfigParser().qingKePack(ssid, password, bindCode, activationUrl, userToken)
            }

            GizConfiguration.isGizwitsCloudProduct(associatedDevice.productKey) ->
                WifiConfigParser().pack(ssid, password)

            else -> WifiConfigParser().pack(ssid, password, sn, bssid)
        }

        val retryMaxCount = CONFIG_SEND_RETRY_COUNT
        var retryCount = 0
        var sent = false
        // The packet goes out CONFIG_SEND_RETRY_COUNT (3) times whatever each send returns, and
        // counts as sent when one send succeeded. That takes 3 × 1000 ms = 3 s in total.
        while (retryCount < retryMaxCount) {
            // An empty packet is never written, yet the loop still waits out all three pauses and
            // then returns CONFIG_SEND_FAILED.
            if (configData.isNotEmpty()) {
                GizLog.logger.i(
                    "Send configure network data: \nssid: $ssid\npassword: ******\nbssid: $bssid\nsn: $sn"
                )
                GizLog.logger.i("Send configure network data: ${configData.toHexString()}")
                sendWiFiCredentialsData(configData).onSuccess { sent = true }
            }
            // Suspends, without blocking the calling thread, between send attempts
            delay(CONFIG_SEND_RETRY_DELAY_MILLIS)
            retryCount++
        }
        if (!sent) {
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
        }
        return Result.success(ConfigureNetworkResponseCommand())
    }

    /**
     * Open so a subclass can send credentials in its own format. This default sends a
     * ConfigureNetworkRequestCommand with only the SSID and password and waits up to 2500 ms for
     * its reply.
     */
    open suspend fun sendWiFiCredentialsData(
        ssid: String,
        password: String,
        sn: UInt?,
        bssid: String?,
        needBind: Boolean?
    ): Result<ConfigureNetworkResponseCommand> {
        return writeCommandWithCallback(
            ConfigureNetworkRequestCommand(
                apSsid = ssid, apPassword = password
            ), ConfigureNetworkResponseCommand::class.java, intArrayOf()
        )
    }

    /**
     * Encodes without sending. An encode failure gives null instead of an error.
     */
    protected fun encodeConfigureNetworkCommand(ssid: String, password: String): ByteArray? {
        return GizCommandParser.encodeRequestCommand(
            ConfigureNetworkRequestCommand(
                apSsid = ssid, apPassword = password
            )
        ).fold(onSuccess = { rawData ->
            rawData
        }, onFailure = {
            null
        })
    }

    /**
     * The password gets the append data added after it. Each attempt waits up to 2500 ms for an
     * acknowledgement, so three failures take up to about 7.5 s. The loop stops at the first
     * acknowledged send.
     */
    protected suspend fun requestConfigureNetwork(
        ssid: String,
        password: String,
        sn: UInt?,
        bssid: String?,
        needBind: Boolean?
    ): Result<ConfigureNetworkResponseCommand> {
        val (appendData, _) = getWifiConfigAppendData(needBind == true);
        // 采用扩展字段，即只在后边新增内容，不改变原数据
        val newPassword: String = password + appendData

        GizWifiConfigLogReport.sharedInstance.appendEvent(
            GizConfigLog(
                GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG,
                "开始发送数据"
            )
        )
        for (i in 0..<3) {
            val data = sendWiFiCredentialsData(ssid, newPassword, sn, bssid, needBind)
            if (data.isSuccess) {
                GizWifiConfigLogReport.sharedInstance.appendEvent(
                    GizConfigLog(
                        GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG_SUCCESS,
                        "发送数据成功"
                    )
                )
                return data
            }
        }

        GizWifiConfigLogReport.sharedInstance.appendEvent(
            GizConfigLog(
                GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG_FAIL,
                "发送数据失败，设备没有回复ACK"
            )
        )

        // After three unanswered attempts the method still returns success with an empty response,
        // so the caller goes on to poll. The failure appears only in the log report.
        return Result.success(ConfigureNetworkResponseCommand())
    }

    /**
     * Takes the first frame with a matching code, even if parsing it into T fails; that parse
     * failure is then the result. The other writeCommandWithCallback overload behaves differently
     * and keeps waiting for a frame that decodes. No matching frame within the timeout gives
     * SEND_COMMAND_TIME_OUT.
     */
    suspend fun <T : BaseParser> waitCmdWithTimeout(
        classOfT: Class<T>,
        extraResponseCommands: IntArray,
        timeoutInMillis: Long
    ): Result<T> = coroutineScope {
        withTimeoutOrNull(timeoutInMillis) {
            receiveCommandStream()
                .filterDeviceCommand(*extraResponseCommands)
                .mapToDeviceParser(classOfT)
                .first()
        } ?: Result.failure<T>(GizConnectException.GIZ_SDK_SEND_COMMAND_TIME_OUT)
    }

    /**
     * The reply is the frame coded cmd + 1 or one of the extra codes. The write is launched on IO
     * in moduleScope and is not awaited, so a write error never reaches this result. It shows only
     * as a timeout.
     */
    open suspend fun <T : BaseParser> writeCommandWithCallback(
        parser: BaseParser,
        classOfT: Class<T>,
        extraResponseCommands: IntArray,
        timeoutInMillis: Long = DEFAULT_COMMAND_TIMEOUT_MILLIS
    ): Result<T> = coroutineScope {
        // Subscribe before sending so the response is not missed
        val response = async(start = CoroutineStart.UNDISPATCHED) {
            waitCmdWithTimeout(
                classOfT,
                intArrayOf(parser.cmd + 1, *extraResponseCommands),
                timeoutInMillis
            )
        }
        moduleScope.launch(Dispatchers.IO) {
            writeData(parser.toBytes())
        }
        response.await()
    }

    /**
     * Unlike the BaseParser overload, the write happens in the caller's coroutine, and a write or
     * encode error cancels the waiter and is returned at once. Replies that fail to decode are
     * skipped until one succeeds or the timeout gives SEND_COMMAND_TIME_OUT.
     */
    open suspend fun <T : DeviceResponseCommand> writeCommandWithCallback(
        deviceRequestCommand: DeviceRequestCommand,
        classOfT: Class<T>,
        extraResponseCommands: IntArray,
        timeoutInMillis: Long = DEFAULT_COMMAND_TIMEOUT_MILLIS
    ): Result<T> = coroutineScope {
        // Subscribe before sending so the response is not missed
        val responseDeferred = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeoutOrNull(timeoutInMillis) {
                receiveCommandStream()
                    .filterDeviceCommand(deviceRequestCommand.commandCode + 1, *extraResponseCommands)
                    .mapToDeviceResponseCommand(classOfT)
                    .first { it.isSuccess }
            }
        }
        writeCommand(deviceRequestCommand)?.let {
            responseDeferred.cancel()
            return@coroutineScope Result.failure<T>(it)
        }
        responseDeferred.await() ?: Result.failure<T>(GizConnectException.GIZ_SDK_SEND_COMMAND_TIME_OUT)
    }

    /**
     * Encodes the command and hands the bytes to writeData. An encode failure is returned as the
     * error, and success is null.
     */
    protected suspend fun writeCommand(deviceRequestCommand: DeviceRequestCommand): Throwable? {
        val encodeResult = deviceRequestCommand.toDeviceRequestCommand()
        encodeResult.onSuccess {
            return writeData(it)
        }
        return encodeResult.exceptionOrNull()
    }

    fun <T : DeviceResponseCommand> Flow<ByteArray>.mapToDeviceResponseCommand(classOfT: Class<T>): Flow<Result<T>> =
        map { bytes ->
            GizCommandParser.decodeResponseCommand(bytes, classOfT)
        }

    /**
     * T is created by reflection, so it needs a no-argument constructor. Construction or parse
     * exceptions become failed Results instead of ending the flow.
     */
    fun <T : BaseParser> Flow<ByteArray>.mapToDeviceParser(classOfT: Class<T>): Flow<Result<T>> =
        map { bytes ->
            runCatching {
                classOfT.getDeclaredConstructor().newInstance().apply {
                    parse(bytes)
                }
            }
        }

    protected fun <T : DeviceStateCommand> Flow<ByteArray>.mapToDeviceStateCommand(classOfT: Class<T>): Flow<Result<T>> =
        map { cmdBytes ->
            GizCommandParser.decodeStateCommand(cmdBytes, classOfT)
        }

    /**
     * A missing config becomes an empty config text, which leaves the failure to the decoder. A
     * decode failure is logged and then thrown, and subscribeDp's retry resubscribes.
     */
    protected fun Flow<DataPointStateCommand>.mapToDataPoint(): Flow<JsonObject> =
        map { command: DataPointStateCommand ->
            GizCommandParser.decodeDataPoint(
                associatedDevice[DeviceAttribute.DataPointConfigText] ?: "",
                command.data,
                command.serialNumber,
                command.commandCode
            )
        }.map { dataPointResult ->
            dataPointResult.onFailure {
                GizLog.logger.w(it, "[${associatedDevice.mac}]Decode DataPoint Error")
            }.getOrThrow()
        }

    private fun DeviceRequestCommand.toDeviceRequestCommand(): Result<ByteArray> {
        return GizCommandParser.encodeRequestCommand(this)
    }

    companion object {
        /**
         * Default wait for a command reply in both writeCommandWithCallback overloads, in
         * milliseconds.
         */
        private const val DEFAULT_COMMAND_TIMEOUT_MILLIS = 2500L
        private const val CONFIG_POLLING_INTERVAL_MILLIS = 1500L
        /**
         * Number of times the private requestConfigureNetwork writes the packet, whatever each
         * write returns.
         */
        private const val CONFIG_SEND_RETRY_COUNT = 3
        /**
         * Pause after each of those writes. With three writes this adds 3000 ms in total.
         */
        private const val CONFIG_SEND_RETRY_DELAY_MILLIS = 1000L
    }

    @Throws(GizOpenApiException::class)
    override suspend fun queryTimer(): Result<List<GizDeviceLocalTimerItem>> {
        val instance = OpenApiDataSource.getInstance()
        return instance.queryTimer(
            associatedDevice[DeviceAttribute.Sno] ?: "",
            associatedDevice.productKey
        )
    }

    @Throws(GizOpenApiException::class)
    override suspend fun createTimer(data: GizDeviceLocalTimerParams): Result<Unit> {
        val instance = OpenApiDataSource.getInstance()
        return instance.createTimer(
            associatedDevice[DeviceAttribute.Sno] ?: "",
            associatedDevice.productKey,
            data
        )
    }

    /**
     * Deletion needs only the Sno and the timer id. The product key is not sent.
     */
    @Throws(GizOpenApiException::class)
    override suspend fun deleteTimer(id: Int): Result<Unit> {
        val instance = OpenApiDataSource.getInstance()
        return instance.deleteTimer(associatedDevice[DeviceAttribute.Sno] ?: "", id)
    }

    @Throws(GizOpenApiException::class)
    override suspend fun editTimer(data: GizDeviceLocalTimerParams): Result<Unit> {
        val instance = OpenApiDataSource.getInstance()
        return instance.editTimer(
            associatedDevice[DeviceAttribute.Sno] ?: "",
            associatedDevice.productKey,
            data
        )
    }
}
