/*
 * Base for handlers that talk to one device's module: subclasses supply the transport through
 * writeData and deregister, and feed raw bytes into onReceiveData. onReceiveData joins split
 * packets and emits each whole packet on receiveDataStream. Every request/response exchange sends
 * bytes, then waits on receiveCommandStream for a reply whose command code is in an accepted set.
 * Data points, device info, bind/login and Wi-Fi provisioning are built on that exchange. All
 * coroutines run in moduleScope, a child of the device's job. The reassembly buffer, the sequence
 * manager and the provisioning and monitor jobs are shared mutable state on the instance.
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
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.common.SnManage
import com.gizwits.smart.sdk.core.capacity.BaseCapability
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo
import com.gizwits.smart.sdk.core.data.model.DeviceInfo
import com.gizwits.smart.sdk.core.data.model.DeviceInfoData
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.core.module.model.BindDeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.BindDeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.ConfigureNetworkResponseCommand
import com.gizwits.smart.sdk.core.module.model.DataPointRequestCommand
import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstant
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
import com.gizwits.smart.sdk.core.network.model.NetworkFetchQingKeConfigInfo
import com.gizwits.smart.sdk.exception.GizActivatorException
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.exception.GizParseException
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAManager
import com.gizwits.smart.sdk.parser.BaseParser
import com.gizwits.smart.sdk.parser.GizCommandParser
import com.gizwits.smart.sdk.parser.WifiConfigParser
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import kotlin.coroutines.coroutineContext
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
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
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses must implement deregister and writeData; moduleJob is a SupervisorJob under
 * associatedDevice.deviceJob, so cancelling the device cancels every module coroutine, while one
 * failing child does not cancel its siblings.
 */
abstract class GizBaseDeviceHandler(internal val associatedDevice: GizDeviceImpl) : BaseCapability {
    /**
     * Its snValue is read once per provisioning run and passed to both the packed request and the
     * monitor, so both use the same sequence number.
     */
    internal val snManage = SnManage()

    /**
     * Non-null while a provisioning run is in progress; provideWiFiCredentials refuses a second
     * call while it is set.
     */
    internal var provideWiFiCredentialsJob: Job? = null
    /**
     * Collector of configuration responses; startConfigNetworkMonitor replaces it and
     * stopConfigNetworkMonitor clears it.
     */
    internal var deviceResponseMonitorJob: Job? = null

    protected val moduleJob = SupervisorJob(associatedDevice.deviceJob)
    /**
     * No dispatcher is given, so launches here run on Dispatchers.Default unless they pass one, as
     * provideWiFiCredentials does with Dispatchers.IO.
     */
    val moduleScope = CoroutineScope(moduleJob)

    val isConnectToModuleStream = MutableStateFlow(false)
    /**
     * Gates subscribeDp: incoming reports are dropped while this is false.
     */
    val isModuleLoginStream = MutableStateFlow(false)

    /**
     * Bytes of the packet being reassembled; empty means no packet is in progress.
     */
    internal var tmpRawData = byteArrayOf()
    /**
     * Bytes still missing from the packet in tmpRawData; zero or below means it is complete.
     */
    internal var tmpDataRemainLen = 0

    /**
     * In milliseconds, 6000 = 6 s.
     */
    val CONNECT_TIMEOUT = 6000L
    val openApiDataSource = OpenApiDataSource.getInstance()

    init {
        // Deregistration of the device is forwarded to the subclass's deregister.
        associatedDevice.onDeregister { deregister() }
    }

    override fun subscribeIsLogin(): StateFlow<Boolean> {
        // The mutable flow is returned typed as StateFlow, so callers can observe but not set the
        // login state.
        return isModuleLoginStream
    }

    protected abstract fun deregister()

    /**
     * Returns null on success and the error otherwise, as requestConfigureNetwork and writeCommand
     * rely on.
     */
    protected abstract suspend fun writeData(data: ByteArray): Throwable?

    override fun getIsLogin(): Boolean {
        // Snapshot of the flow's current value; it does not suspend or wait for login.
        return isModuleLoginStream.value
    }

    override val status: CapacityStatus
        get() = subscribeStatus().value

    /**
     * 检查升级
     */
    override suspend fun checkUpdate(firmwareType: GizOTAFirmwareType): Result<CheckUpdateResultInfo> {
        // Without a serial number no OTA query can be made, so a placeholder result of empty
        // strings, false and nulls is returned as a success, not as a failure.
        GizLog.logger.i("start check ble Update firmwareType: $firmwareType ${associatedDevice.get(DeviceAttribute.Sno)}")
        GizLog.logger.d("有无Sno: ${associatedDevice.get(DeviceAttribute.Sno) != null}")
        if (associatedDevice.get(DeviceAttribute.Sno) == null) {
            return kotlin.Result.success(
                CheckUpdateResultInfo(
                    "", "", "", false,
                    null, null, null
                )
            )
        }
        // Reads the versions from the device over the command channel; any failure there is
        // returned as is.
        val deviceInfo = getDeviceInfo().getOrElse { return Result.failure(it) }
        val hardVersion = when (firmwareType) {
            GizOTAFirmwareType.Module -> deviceInfo.moduleHardVersion
            GizOTAFirmwareType.MCU -> deviceInfo.mcuHardVersion
        }
        val softVersion = when (firmwareType) {
            GizOTAFirmwareType.Module -> deviceInfo.moduleSoftVersion
            GizOTAFirmwareType.MCU -> deviceInfo.mcuSoftVersion
        } ?: return Result.failure(GizException.GIZ_SDK_PARAM_INVALID)
        val otaManager = OTAManager(GizSDKManagerImpl.applicationContext,
            associatedDevice.get(DeviceAttribute.Sno) as String, firmwareType,
            hardVersion ?: "", softVersion)
        return otaManager.checkUpdate()
    }

    /**
     * Idempotent: with no run in progress it does nothing and still succeeds; the cancelled job
     * makes the waiting provideWiFiCredentials return.
     */
    override fun stopProvideWiFiCredentials(): Result<Unit> {
        if (provideWiFiCredentialsJob != null) {
            provideWiFiCredentialsJob?.cancel()
            provideWiFiCredentialsJob = null
        }
        return Result.success(Unit)
    }

    /**
     * Pads each one-character group and drops the colons without changing case, e.g.
     * "a:bc:1:de:f0:12" becomes "0abc01def012"; an empty input stays empty.
     */
    internal fun formatBSSID(bssid: String): String {
        if (bssid.isEmpty()) {
            return ""
        }
        return bssid.split(":").map { if (it.length == 1) "0$it" else it }.joinToString("")
    }

    /**
     * Strips the quotes the platform puts around the SSID, e.g. "\"Home\"" becomes "Home"; a null
     * SSID becomes "Unknown SSID".
     */
    internal fun getCleanSSID(wifiInfo: WifiInfo): String {
        var ssid = wifiInfo.ssid
        if (ssid?.startsWith("\"") == true && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length - 1)
        }
        return ssid ?: "Unknown SSID"
    }

    /**
     * Returns null when location is off, the fine-location permission is missing, or there is no
     * connection info; otherwise the SSID without quotes and the BSSID without colons.
     */
    internal fun getCurrentWiFiInfo(context: Context): WifiInfoResult? {
        // Check if location services are enabled
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either the network or the GPS provider counts as location being on.
        val isLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        if (!isLocationEnabled) {
            GizLog.logger.w("Cannot get bssid, Location services are disabled")
            return null
        }

        // Check location permission
        val hasLocationPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasLocationPermission) {
            GizLog.logger.w("Cannot get bssid, Location permission not granted")
            return null
        }

        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo

        return wifiInfo?.let {
            val ssid = getCleanSSID(it)
            // A null BSSID becomes "", which formatBSSID returns unchanged.
            val bssid = it.bssid ?: ""

            WifiInfoResult(
                ssid = ssid,
                bssid = formatBSSID(bssid)
            )
        } ?: run {
            GizLog.logger.w("No WiFi connection")
            null
        }
    }

    /**
     * 获取设备唯一id，使用 ANDROID_ID
     */
    @SuppressLint("HardwareIds")
    internal fun getDeviceUniqueId(): String{
        // ANDROID_ID from the secure settings, sent as the device unique ID in the QingKe path of
        // provideWiFiCredentials.
        return Settings.Secure.getString(GizSDKManagerImpl.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
    }

    protected fun startConfigNetworkMonitor(eventHandler: (ProvideWiFiCredentialsEvent) -> Unit) {
        // Cancelling first leaves at most one collector forwarding configuration events.
        deviceResponseMonitorJob?.cancel()
        deviceResponseMonitorJob = moduleScope.launch {
            receiveCommandStream().collect(ConfigNetworkEventCollector(this@GizBaseDeviceHandler, eventHandler))
        }
    }

    protected fun stopConfigNetworkMonitor() {
        deviceResponseMonitorJob?.cancel()
        deviceResponseMonitorJob = null
    }

    override suspend fun provideWiFiCredentials(
        ssid: String,
        password: String,
        timeout: Long,
        processHandler: (ProvideWiFiCredentialsEvent) -> Unit
    ): Result<DeviceRegistrationInfo> {
        // Only one configuration may run at a time. The job is held from the check on, so a second
        // call during the set-up below is refused too; the caller's cancellation gives it back.
        if (provideWiFiCredentialsJob != null) {
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING)
        }
        // Placeholder job that reserves the single provisioning slot during set-up, before the
        // real monitor job exists.
        val setUpJob = Job()
        provideWiFiCredentialsJob = setUpJob
        // The identity check clears the slot only if it still holds this run's job.
        coroutineContext.job.invokeOnCompletion { if (provideWiFiCredentialsJob === setUpJob) provideWiFiCredentialsJob = null }
        // Only an ONLINE status triggers connect() here; a failed connect frees the slot and fails
        // with GIZ_SDK_CONNECTION_REFUSED.
        if (subscribeStatus().first() == CapacityStatus.ONLINE) {
            val res = connect()
            if (res.isFailure) {
                provideWiFiCredentialsJob = null
                return Result.failure(GizConnectException.GIZ_SDK_CONNECTION_REFUSED)
            }
        }
        // Reported whether or not connect() ran above.
        processHandler(ProvideWiFiCredentialsEvent.GIZ_CONNECT_SUCCESS)
        // receiveDataStream has no replay, so the collector must subscribe before the request is
        // written or an early reply would be lost.
        startConfigNetworkMonitor(processHandler)
        val configSn = snManage.snValue
        var bssid = ""
        val bleProfile = associatedDevice.get(DeviceAttribute.BleCapacity)
        // A BSSID is sent only when the module supports fuzzy configuration and the phone is on
        // the same SSID as the target; otherwise it stays "".
        if (bleProfile?.moduleProfile?.supportFuzzyConfig == true) {
            getCurrentWiFiInfo(GizSDKManagerImpl.applicationContext)?.let {
                if (it.ssid == ssid) {
                    bssid = it.bssid
                }
            }
        }
        var qingKeConfigInfo: NetworkFetchQingKeConfigInfo? = null
        // QingKe products first fetch a bind code, activation URL and user token on the IO
        // dispatcher; a failed fetch or any empty field frees the slot and fails with
        // GIZ_SDK_DEVICE_CONFIG_SEND_FAILED.
        if (GizConfiguration.isQingKeProduct(associatedDevice.productKey)) {
            val deviceUniqueId = getDeviceUniqueId()
            GizLog.logger.i("Device unique ID: $deviceUniqueId")
            val qingKeConfigInfoResult = withContext(Dispatchers.IO) {
                provideWiFiCredentialsResult(this@GizBaseDeviceHandler, deviceUniqueId)
            }
            if (qingKeConfigInfoResult.isFailure) {
                qingKeConfigInfoResult.exceptionOrNull()?.let {
                    GizLog.logger.e(it, "fetchQingKeConfigInfo error")
                }
                provideWiFiCredentialsJob = null
                return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
            }
            qingKeConfigInfo = qingKeConfigInfoResult.getOrThrow()
            GizLog.logger.i("qingKeConfigInfo=$qingKeConfigInfo")
            if ((qingKeConfigInfo.bindCode.isEmpty() || qingKeConfigInfo.activationUrl.isEmpty()  || qingKeConfigInfo.userToken.isEmpty())) {
                GizLog.logger.e(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED, "bindCode, activationUrl, userToken must not be null")
                provideWiFiCredentialsJob = null
                return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
            }
        }
        // For non-QingKe products the three QingKe values are null, and requestConfigureNetwork
        // uses them only in its QingKe branch.
        val requestCommandResult = requestConfigureNetwork(
            ssid,
            password,
            configSn,
            bssid,
            qingKeConfigInfo?.bindCode,
            qingKeConfigInfo?.activationUrl,
            qingKeConfigInfo?.userToken
        )
        // On a failed write the slot is freed and the config monitor stopped before returning, so
        // a new attempt can start at once.
        if (requestCommandResult.isFailure) {
            provideWiFiCredentialsJob?.cancel()
            provideWiFiCredentialsJob = null
            stopConfigNetworkMonitor()
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
        } else if (requestCommandResult.isSuccess) {
            // Both events are reported as soon as the bytes are written, without waiting for a
            // reply from the device.
            processHandler(ProvideWiFiCredentialsEvent.GIZ_CONFIG_SEND_SUCCESS)
            processHandler(ProvideWiFiCredentialsEvent.GIZ_CONFIG_RECV_SUCCESS)
        }
        // Shared with the monitor coroutine, which reports the registered device here
        val deviceFound = AtomicBoolean()
        val resDevice = AtomicReference<DeviceRegistrationInfo>()
        // A stop during the set-up has cancelled the held job; then nothing is launched.
        provideWiFiCredentialsJob = if (setUpJob.isCancelled) null else moduleScope.launch(Dispatchers.IO) {
            provideWiFiCredentialsMonitor(timeout, this@GizBaseDeviceHandler, ssid, password, configSn, qingKeConfigInfo, processHandler, deviceFound, resDevice)
        }
        // Suspends until the monitor finishes, which means it found the device, timed out or was
        // cancelled by stopProvideWiFiCredentials. The module is disconnected in every case. A
        // caller cancelled while waiting ends the monitor too.
        try {
            provideWiFiCredentialsJob?.join()
        } finally {
            provideWiFiCredentialsJob?.cancel()
            provideWiFiCredentialsJob = null
        }
        disConnect()
        // deviceFound stays false unless the monitor set it, so a stop or a timeout both end as
        // GIZ_SDK_DEVICE_CONFIG_TIMEOUT.
        if (!deviceFound.get()) {
            stopConfigNetworkMonitor()
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT)
        } else {
            stopConfigNetworkMonitor()
            return Result.success(resDevice.get())
        }
    }

    /**
     * 发送数据点
     */
    override suspend fun sendDp(vararg dps: Pair<String, Any?>): Result<Unit> {
        val deviceMac = associatedDevice.mac
        GizLog.logger.i("[$deviceMac]start sendDp:${dps.joinToString(", "){ "${it.first} - ${it.second}" }}")
        // Encoding needs the product's data point config; without it the call fails before
        // anything is sent.
        val dataPointConfig = associatedDevice.get(DeviceAttribute.DataPointConfigText)
            ?: return Result.failure(GizParseException.GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE)
        val encodeDataPointResult =
            GizCommandParser.encodeWriteDataPoint(dataPointConfig, *dps)
        if (encodeDataPointResult.isFailure) {
            GizLog.logger.w(encodeDataPointResult.exceptionOrNull()!!, "[$deviceMac]Parse sendDp Error")
            return Result.failure(encodeDataPointResult.exceptionOrNull()!!)
        }
        val encodeDatapoint = encodeDataPointResult.getOrThrow()
        // The encoded bytes travel as Base64 without line breaks inside the request command.
        val dataStr = Base64.encodeToString(encodeDatapoint, Base64.NO_WRAP)
        val commandP0 = WriteDataPointRequestCommand(
            data = dataStr
        )
        // Besides the usual reply, a NEW_DATA_POINT message is also accepted as the answer to this
        // write.
        val result = writeCommandWithCallback(
            commandP0,
            classOfT = WriteDataPointResponseCommand::class.java,
            extraResponseCommands = intArrayOf(DeviceCommandConstant.NEW_DATA_POINT.commandCode),
        )
        if (result.isSuccess) {
            GizLog.logger.i("[$deviceMac]SendDp Successful")
        }
        result.exceptionOrNull()?.let {
            GizLog.logger.w(it, "[$deviceMac]SendDp Error")
        }
        // The reply body is dropped; only success or the error is passed on.
        return result.fold(
            onSuccess = {
                Result.success(Unit)
            },
            onFailure = {
                Result.failure(it)
            }
        )
    }

    /**
     * dps is passed through to the encoder as given, null included.
     */
    override suspend fun getDp(dps: JsonArray?): Result<JsonObject> {
        val deviceMac = associatedDevice.mac
        GizLog.logger.i("[$deviceMac]start getDp: $dps")
        val dataPointConfig = associatedDevice.get(DeviceAttribute.DataPointConfigText)
            ?: return Result.failure(GizParseException.GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE)
        val encodeDataPointResult =
            GizCommandParser.encodeReadDataPoint(dataPointConfig, dps)
        if (encodeDataPointResult.isFailure) {
            GizLog.logger.w(encodeDataPointResult.exceptionOrNull()!!, "[$deviceMac]Parse GetDp Error")
            return Result.failure(encodeDataPointResult.exceptionOrNull()!!)
        }
        val encodeDataPoint = encodeDataPointResult.getOrThrow()
        // The same SN goes into the request and into decodeDataPoint below, so the reply is
        // decoded with the sequence number it was sent with.
        val sn = DataPointRequestCommand.SN
        val dataStr = encodeDataPoint.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        val commandP0 = ReadDataPointRequestCommand(
            data = dataStr,
            sn = sn
        )
        val result = writeCommandWithCallback(
            commandP0,
            classOfT = ReadDataPointResponseCommand::class.java,
            extraResponseCommands = intArrayOf(),
        )
        if (result.isSuccess) {
            GizLog.logger.i("[$deviceMac]Send getDp Successful")
        }
        result.exceptionOrNull()?.let {
            GizLog.logger.w(it, "[$deviceMac]GetDp Error")
        }
        // mapCatching turns an exception from getOrThrow in decoding into a failed Result, not a
        // throw.
        return result.mapCatching {
            GizCommandParser.decodeDataPoint(
                dataPointConfig,
                it.data,
                sn,
                DeviceCommandConstant.NEW_DATA_POINT.commandCode
            ).getOrThrow()
        }
    }

    /**
     * Hot stream of data point reports: only command codes OLD_DATA_POINT+1, NEW_DATA_POINT and
     * NEW_DATA_POINT+1 pass, reports that fail to parse are dropped, and parsing runs on
     * Dispatchers.Default.
     */
    override fun subscribeDp(): Flow<JsonObject> {
        return receiveCommandStream()
            .filter { isModuleLoginStream.value }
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
     * 获取设备信息
     */
    override suspend fun getDeviceInfo(): Result<DeviceInfoData> {
        val deviceMac = associatedDevice.mac
        GizLog.logger.i("[$deviceMac]start getDeviceInfo")
        // ReadDeviceInfoRequestCommand is passed as an object, not constructed, so every call
        // sends the same request.
        val result = writeCommandWithCallback(
            ReadDeviceInfoRequestCommand,
            classOfT = ReadDeviceInfoResponseCommand::class.java,
            extraResponseCommands = intArrayOf(),
        )
        result.exceptionOrNull()?.let {
            GizLog.logger.w(it, "[$deviceMac]GetDeviceInfo Error")
        }
        if (result.isSuccess) {
            result.getOrThrow().let {
                GizLog.logger.i("[$deviceMac]GetDeviceInfo Successful: $it.toString()")
                // Wi-Fi hardware and software versions are passed first, then MCU versions, into
                // DeviceInfo.
                return Result.success(
                    DeviceInfo(
                        it.wifiHardVersion,
                        it.wifiSoftVersion,
                        it.mcuHardVersion,
                        it.mcuSoftVersion
                    )
                )
            }
        }
        // Reached only when result is a failure, so exceptionOrNull() is non-null here.
        return Result.failure(result.exceptionOrNull()!!)
    }

    override suspend fun queryResetFlag(): Result<Unit> {
        val deviceMac = associatedDevice.mac
        GizLog.logger.i("[$deviceMac]start queryResetFlag")
        // Fixed frame written straight to the transport without going through the command encoder.
        val bytes = byteArrayOf(0, 0, 0, 3, 0x04, 0x00, 0x00, 0x61)
        // The return value of writeData is not inspected and no reply is awaited, so this returns
        // success in every case.
        writeData(bytes)
        return Result.success(Unit)
    }

    /**
     * 绑定设备
     */
    private suspend fun bindDevice(): Result<BindDeviceResponseCommand> {
        val deviceMac = associatedDevice.mac
        GizLog.logger.i("[$deviceMac]Start BindDevice")
        val result = this.writeCommandWithCallback(
            BindDeviceRequestCommand,
            BindDeviceResponseCommand::class.java,
            intArrayOf(),
        )
        result.exceptionOrNull()?.let {
            // A bind error is logged at debug level and returned unchanged.
            GizLog.logger.d(it, "[$deviceMac]BindDevice Error")
        }
        if (result.isSuccess) {
            GizLog.logger.i("[$deviceMac]BindDevice Successful")
            result.getOrThrow().let {
                associatedDevice.set(DeviceAttribute.DevicePasscode, it.passcode)
            }
        }
        return result
    }

    /**
     * 登录设备
     */
    internal suspend fun loginDevice(passcode: String): Result<LoginDeviceResponseCommand> {
        val loginDeviceRequestCommand = LoginDeviceRequestCommand(passcode)
        return writeCommandWithCallback(
            loginDeviceRequestCommand, LoginDeviceResponseCommand::class.java, intArrayOf()
        )
    }


    /**
     * 鉴权
     */
    protected open suspend fun authentication(): Result<Boolean> {
        val bindDeviceResult = this.bindDevice()
        if (!bindDeviceResult.isSuccess) {
            return Result.failure(bindDeviceResult.exceptionOrNull()!!)
        } else {
            bindDeviceResult.getOrThrow().let {
                associatedDevice.set(DeviceAttribute.DevicePasscode, it.passcode)
            }
        }
        // The passcode stored by the bind above is read back and cast to String.
        return this.loginDevice(associatedDevice.get(DeviceAttribute.DevicePasscode) as String)
            .map { it.isLoginSuccess }
    }

    /**
     * 配网
     */
    private suspend fun requestConfigureNetwork(
        ssid: String,
        password: String,
        sn: Int,
        bssid: String,
        bindCode: String?,
        activationUrl: String?,
        userToken: String?
    ): Result<ConfigureNetworkResponseCommand> {
        // 一、组装数据
        val configData = if (GizConfiguration.isQingKeProduct(associatedDevice.productKey)) {
            if (bindCode == null || activationUrl == null || userToken == null) {
                GizLog.logger.e(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED, "bindCode, activationUrl, userToken must not be null")
                return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
            }
            WifiConfigParser().qingKePack(ssid, password, bindCode, activationUrl, userToken)
        } else if (GizConfiguration.isGizwitsCloudProduct(associatedDevice.productKey)) {
            WifiConfigParser().pack(ssid, password)
        } else {
            WifiConfigParser().pack(ssid, password, sn, bssid)
        }
        // 二、发送
        if (configData.isNotEmpty()) {
            // The password is masked in this log line.
            GizLog.logger.i("Send configure network data: \nssid: $ssid\npassword: ******\nbssid: $bssid\nsn: $sn")
            GizLog.logger.i("Send configure network data: ${configData.toHexString()}")
            this.writeData(configData)?.let { return Result.failure(it) }
        } else {
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
        }
        return Result.success(ConfigureNetworkResponseCommand())
    }

    /**
     * Waits for a reply of type T with one of the accepted command codes, failing after
     * timeoutInMillis.
     */
    suspend fun <T : BaseParser> waitCmdWithTimeout(
        classOfT: Class<T>,
        extraResponseCommands: IntArray,
        timeoutInMillis: Long
    ): Result<T> {
        // coroutineScope ties any coroutines started by the wait to the caller, so cancelling the
        // caller cancels them too.
        return coroutineScope { waitCmdWithTimeoutScope(timeoutInMillis, this@GizBaseDeviceHandler, extraResponseCommands, classOfT) }
    }

    open suspend fun <T : BaseParser> writeCommandWithCallback(
        parser: BaseParser,
        classOfT: Class<T>,
        extraResponseCommands: IntArray,
        timeoutInMillis: Long = 2500L
    ): Result<T> {
        // The write runs in GlobalScope on the IO dispatcher, outside the caller's scope, so
        // cancelling the caller does not stop an already launched write.
        GlobalScope.launch(Dispatchers.IO) { writeCommandWithCallbackLaunch(this@GizBaseDeviceHandler, parser) }

        // The accepted codes are the request code + 1 followed by the extras, e.g. a request with
        // cmd 0x90 and extras [0x93] accepts 0x91 and 0x93.
        return waitCmdWithTimeout(
            classOfT,
            timeoutInMillis = timeoutInMillis,
            // 期望在发送指令后收到 Command + 1 的响应
            // 如因模组因素实际收到回复的 Command 不对，需要在这里添加对应 Command
            extraResponseCommands = intArrayOf(parser.cmd + 1, *extraResponseCommands),
        )
    }

    open suspend fun <T : DeviceResponseCommand> writeCommandWithCallback(
        deviceRequestCommand: DeviceRequestCommand,
        classOfT: Class<T>,
        extraResponseCommands: IntArray,
        timeoutInMillis: Long = 2500L
    ): Result<T> {
        // Same exchange for typed commands; the writing and waiting are done inside this
        // coroutineScope, so they end with the caller.
        return coroutineScope { writeCommandScope(this@GizBaseDeviceHandler, deviceRequestCommand, timeoutInMillis, extraResponseCommands, classOfT) }
    }

    /**
     * Returns the encoding error if encoding fails, otherwise whatever writeData returns; null
     * means written.
     */
    protected suspend fun writeCommand(deviceRequestCommand: DeviceRequestCommand): Throwable? {
        return this.toDeviceRequestCommand(deviceRequestCommand).fold(
            onSuccess = {
                this.writeData(it)
            },
            onFailure = {
                return it
            }
        )
    }

    /**
     * 处理接收到的数据
     * 如果是完整包，执行[receiveDataStream.tryEmit(data)]发送到[receiveCommandStream]
     * 如果是分包，则自己处理分包逻辑，直到拿到一个完整的包执行[receiveDataStream.tryEmit(data)]发送到[receiveCommandStream]
     */
    protected open fun onReceiveData(value: ByteArray) {
        // 清空缓存并发送完整包
        fun emit(data: ByteArray?) {
            // The buffer is cleared before emitting, so the next chunk starts a new packet.
            tmpRawData = byteArrayOf()
            if (data != null) {
                // tryEmit never suspends; with no collector subscribed the packet is dropped.
                receiveDataStream.tryEmit(data)
            }
        }
        GizLog.logger.i("onReceiveData: ${value.toHexString()}")
        // Parses the chunk only to test for a header and read the length fields.
        val baseData = BaseParser().also {
            it.parse(value)
        }
        // 还没收到完整包，一边收一边存
        if (baseData.isMatchHeader() && tmpRawData.isEmpty()) {
            tmpRawData = value
            // Whole frame size is len + 4 + lenByteCount; e.g. len 10, lenByteCount 1 and an
            // 8-byte first chunk leave 10 - 8 + 4 + 1 = 7 bytes, so a following 7-byte chunk
            // brings it to 0 and emits.
            tmpDataRemainLen = baseData.len.toInt() - value.size + 4 + baseData.lenByteCount
        } else if (tmpRawData.isNotEmpty()) {
            // A chunk without a header and no packet in progress is not stored, so it is dropped.
            tmpRawData += value
            tmpDataRemainLen -= value.size
        }
        GizLog.logger.i("baseData: $baseData")
        GizLog.logger.i("tmpDataRemainLen: $tmpDataRemainLen, tmpRawData: ${tmpRawData.toHexString()}")
        // 是否是一个完整包
        val hasReceiveFull = tmpDataRemainLen <= 0
        // 如果是完整包
        if (hasReceiveFull && tmpRawData.isNotEmpty()) {
            // 发送到 receiveDataStream
            emit(tmpRawData)
            // Reset so the next chunk is judged on its own.
            tmpDataRemainLen = 0
            return
        }
        GizLog.logger.i("have not received all data")
    }


    /**
     * 接收数据流，方便用户对接收数据进行过滤、拼接处理
     */
    fun receiveCommandStream(): Flow<ByteArray> {
        return receiveDataStream.onEach {
        }
    }

    /**
     * 发送收到的数据，用户抽象模块响应数据流，方便对接收的指令流进行过滤、处理
     */
    protected val receiveDataStream = MutableSharedFlow<ByteArray>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * 过滤模块响应数据
     */
    fun <T : DeviceResponseCommand> Flow<ByteArray>.mapToDeviceResponseCommand(classOfT: Class<T>): Flow<Result<T>> {
        return ResponseCommandFlow(this, classOfT)
    }

    fun <T : BaseParser> Flow<ByteArray>.mapToDeviceParser(classOfT: Class<T>): Flow<Result<T>> {
        return DeviceParserFlow(this, this, classOfT)
    }

    /**
     * 设备异步主动上报命令流
     */
    protected fun <T : DeviceStateCommand> Flow<ByteArray>.mapToDeviceStateCommand(classOfT: Class<T>): Flow<Result<T>> {
        return StateCommandFlow(this, classOfT)
    }

    /**
     * 转换异步主动上报数据流
     */
    protected fun Flow<DataPointStateCommand>.mapToDataPoint(): Flow<JsonObject> {
        // getOrThrow turns a failed conversion into an exception in the collector; subscribeDp
        // recovers from it with retry().
        return DataPointMapFlow(this, this@GizBaseDeviceHandler).map { it.getOrThrow() }
    }

    /**
     * 命令转换为可发送数据
     */
    private fun toDeviceRequestCommand(deviceRequestCommand: DeviceRequestCommand): Result<ByteArray> {
        // Encoding failures come back as a failed Result, which writeCommand returns as its error.
        return GizCommandParser.encodeRequestCommand(deviceRequestCommand)
    }
}
