/*
 * Implements the shared device-side logic for module handlers: Wi-Fi provisioning, data point
 * reads, writes and subscriptions, device info, binding and login. It runs over a byte channel
 * that subclasses supply through writeData, connect and deregister. Incoming chunks are rebuilt
 * into whole packets by onReceiveData and published on receiveDataStream. Callers that wait for
 * replies collect that stream, keep matching command codes, decode them, and race the reply
 * against a timeout and a status change away from ONLINE. provideWiFiCredentials uses
 * provideWiFiCredentialsJob as a single-run guard; stopProvideWiFiCredentials and the device's
 * moduleScope can cancel it.
 */
package com.gizwits.smart.sdk.core.module

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.util.Base64

import androidx.core.content.ContextCompat

import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent
import com.gizwits.smart.sdk.common.getWifiConfigAppendData
import com.gizwits.smart.sdk.core.capacity.BaseCapability
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.core.data.model.BoundDeviceList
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
import com.gizwits.smart.sdk.exception.GizActivatorException
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizParseException
import com.gizwits.smart.sdk.log.GizConfigLog
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.log.GizReportDevice
import com.gizwits.smart.sdk.log.GizWifiConfigLogReport
import com.gizwits.smart.sdk.parser.BaseParser
import com.gizwits.smart.sdk.parser.GizCommandParser
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import kotlin.Pair
import kotlin.Result
import kotlin.UInt
import kotlin.collections.plus
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch

/**
 * Each handler is tied to one GizDeviceImpl, whose deviceJob is the parent of this handler's
 * coroutines and whose attributes (data point config, passcode, product key, mac) the commands
 * read and write.
 */
abstract class GizBaseDeviceHandler(internal val associatedDevice: GizDeviceImpl) : BaseCapability {
    /**
     * Set by provideWiFiCredentials from its processHandler argument and reused by
     * stopProvideWiFiCredentials to report the cancel event; every invocation is null-safe, so
     * events are dropped while it is unset.
     */
    var configWifiProcessHandler: ((GizWiFiActivatorEvent) -> Unit)? = null

    // 配网任务句柄
    protected var provideWiFiCredentialsJob: Job? = null

    // 组件总协程
    protected val moduleJob = SupervisorJob(associatedDevice.deviceJob)
    /**
     * moduleJob is a SupervisorJob child of the device's deviceJob, so cancelling the device
     * cancels every coroutine launched here, while one failing child does not cancel its siblings.
     */
    val moduleScope = CoroutineScope(moduleJob)

    // 设备连接状态
    val isConnectToModuleStream = MutableStateFlow(false)

    /**
     * Exposes the mutable login flow as a read-only StateFlow; getIsLogin reads its current value
     * without suspending.
     */
    override fun subscribeIsLogin(): StateFlow<Boolean> = isModuleLoginStream
    override fun getIsLogin(): Boolean = isModuleLoginStream.value
    val isModuleLoginStream = MutableStateFlow(false)

    /**
     * Reassembly state for onReceiveData: the bytes of the packet collected so far and the count
     * still missing. Both persist between calls and are reset together once a packet is emitted.
     */
    internal var tmpRawData = byteArrayOf()
    internal var tmpDataRemainLen = 0

    // 连接超时
    val CONNECT_TIMEOUT = 6000L
    /**
     * A single shared OpenApiDataSource instance, used for the registration and bound-device
     * lookups during provisioning.
     */
    val openApiDataSource = OpenApiDataSource.getInstance()

    /**
     * Registers the subclass's deregister to run when the associated device deregisters; it runs
     * only when the device later fires that callback.
     */
    init {
        associatedDevice.onDeregister {
            deregister()
        }
    }

    protected abstract fun deregister()

    // 停止配网
    override fun stopProvideWiFiCredentials(): Result<Unit> {
        provideWiFiCredentialsJob?.let { job ->
            configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_CANCEL)
            GizWifiConfigLogReport.sharedInstance.appendEvent(
                GizConfigLog(
                    GizWiFiActivatorEvent.WIFI_CONFIG_CANCEL,
                    "取消配网"
                )
            )
            job.cancel()
            provideWiFiCredentialsJob = null
            GizWifiConfigLogReport.sharedInstance.clean()
        }
        return Result.success(Unit)
    }

    /**
     * Left-pads each colon-separated part to two characters and joins them, so "1:2b:3c:4d:5e:f"
     * becomes "012b3c4d5e0f". Letter case is kept, and an empty input returns an empty string.
     */
    internal fun formatBSSID(bssid: String): String {
        if (bssid.isEmpty()) {
            return ""
        }
        return bssid.split(":").map { part ->
            if (part.length == 1) "0$part" else part
        }.joinToString("")
    }

    /**
     * Returns null unless location services (network or GPS) are enabled and ACCESS_FINE_LOCATION
     * is granted; the SSID and BSSID come from WifiManager.connectionInfo. Null fields become
     * empty strings, and the BSSID is normalised with formatBSSID.
     */
    internal fun getCurrentWiFiInfo(context: Context): WifiInfoResult? {
        // 检查定位服务是否开启
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isLocationEnabled =
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!isLocationEnabled) {
            GizLog.logger.w("Cannot get bssid, Location services are disabled")
            return null
        }

        // 检查定位权限
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            GizLog.logger.w("Cannot get bssid, Location permission not granted")
            return null
        }

        // 获取 WifiManager
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // 获取当前连接的 Wi-Fi 信息
        val wifiInfo: WifiInfo? = wifiManager.connectionInfo

        return if (wifiInfo != null) {
            val ssid = wifiInfo.ssid ?: ""
            val bssid = wifiInfo.bssid ?: ""
            WifiInfoResult(ssid, formatBSSID(bssid))
        } else {
            GizLog.logger.w("No WiFi connection")
            null
        }
    }

    /**
     * Looks up registration info by the device's productKey, passing null as the last argument to
     * the data source; the sn parameter is not forwarded in this base implementation.
     */
    open suspend fun fetchDeviceRegistrationInfo(
        ssid: String,
        password: String,
        sn: UInt
    ): Result<List<DeviceRegistrationInfo>> {
        val productKey = associatedDevice.productKey

        return openApiDataSource.fetchDeviceRegistrationInfo(ssid, password, productKey, null)
    }

    open suspend fun fetchBoundDeviceList(): Result<BoundDeviceList> {
        return openApiDataSource.fetchBoundDeviceList()
    }

    /**
     * Reconnect hook used by provideWiFiCredentials when the device is already ONLINE; by default
     * it simply calls connect.
     */
    protected open suspend fun connectForProvisioning(): Result<Unit> {
        return this.connect()
    }

    /**
     * Transport write implemented by subclasses; returns null on success or the error that
     * occurred, which writeCommand passes back unchanged.
     */
    protected abstract suspend fun writeData(data: ByteArray): Throwable?

    override suspend fun provideWiFiCredentials(
        ssid: String,
        password: String,
        timeout: Long,
        processHandler: (GizWiFiActivatorEvent) -> Unit,
        bindWithUid: Boolean?,
    ): Result<Unit> {
        // A null bindWithUid is treated as false, which selects the registration-info lookup and
        // the no-bind append data for the password.
        var needBind = bindWithUid ?: false
        // 配网进行中则直接返回失败
        if (provideWiFiCredentialsJob != null) {
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING)
        }
        // Held from the check on, so a second call during the set-up below is refused too. The
        // caller's cancellation or an exception during the set-up gives it back.
        val setUpJob = Job()
        provideWiFiCredentialsJob = setUpJob
        // The identity check clears the guard only while it still holds this call's placeholder,
        // so a newer run's job is never wiped when this caller's coroutine completes.
        coroutineContext.job.invokeOnCompletion { if (provideWiFiCredentialsJob === setUpJob) provideWiFiCredentialsJob = null }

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

        // Takes the current status once; only ONLINE triggers the reconnect loop below, and any
        // other status goes straight to sending.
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
            // retryConnect is decremented before each attempt, so the attempts see the values 2, 1
            // and 0. The third failure finds 0, reports CONNECT_DEVICE_FAIL, releases the guard
            // and returns GIZ_SDK_CONNECTION_REFUSED.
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
        // Android usually reports the SSID wrapped in quotes, so both sides are stripped before
        // comparing. The BSSID is sent only when the phone is on the same network that is being
        // provisioned, and stays empty otherwise.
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

        var deviceFound = false

        configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG)
        // requestConfigureNetwork appends extra data to the password and tries up to three sends.
        val sendDataResult = requestConfigureNetwork(ssid, password, sn, currentBSSID, needBind);
        sendDataResult.exceptionOrNull()?.let { exception ->
            GizLog.logger.e("requestConfigureNetwork fail " + GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
            // 配网结束不用管连接状态，统一非连接态
            provideWiFiCredentialsJob?.cancel()
            provideWiFiCredentialsJob = null
            configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG_FAIL)
            return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
        }
        // On success both the send-success and receive-success events are reported back to back,
        // before the wait stage begins.
        if (sendDataResult.isSuccess) {
            configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG_SUCCESS)
            configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_RECV_SUCCESS)
        }

        // The job is launched in moduleScope, so deregistration, device shutdown or
        // stopProvideWiFiCredentials can cancel it. After a cancel, deviceFound stays false unless
        // it was already set. A stop during the set-up has cancelled the held job; then nothing is
        // launched.
        provideWiFiCredentialsJob = if (setUpJob.isCancelled) null else moduleScope.launch(Dispatchers.IO) {
            // awaitAll returns only after both branches finish. The first branch ends when the
            // module connects, the second on the first received socket frame; each at the latest
            // when timeout expires.
            listOf(
                async {
                    withTimeoutOrNull(timeout) {
                        isConnectToModuleStream.first { it }
                    }
                },
                async {
                    withTimeoutOrNull(timeout) {
                        val socketReceiveData = receiveSocketData().first()
                        deviceFound = true
                        configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_RECV_SUCCESS)
                    }
                }
            ).awaitAll()
            // A frame seen during the first wait ends the run as found and skips the provisioner
            // fallback and the second wait.
            if (deviceFound) {
                return@launch
            }

            // Only an APProvisioner gets a fallback: credentials are resent until
            // stopSubmittingWiFiCredentialsData returns true. A failed send reports
            // CONNECT_DEVICE_FAIL but does not end the loop, and CONNECT_DEVICE_SUCCESS is
            // reported once the loop exits. A SoftAPProvisioner or any other type goes straight to
            // the second wait.
            when (val provisioner = associatedDevice.APConfigurator) {
                is APProvisioner -> {
                    configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_CONNECT_DEVICE)
                    while (true) {
                        val configSendSuccess: Boolean = provisioner.sendWiFiCredentialsData(
                            ssid, password, sn
                        )
                        if (!configSendSuccess) {
                            configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.CONNECT_DEVICE_FAIL)
                            GizWifiConfigLogReport.sharedInstance.appendEvent(
                                GizConfigLog(
                                    GizWiFiActivatorEvent.CONNECT_DEVICE_FAIL,
                                    "连接失败"
                                )
                            )
                        }
                        if (provisioner.stopSubmittingWiFiCredentialsData()) {
                            break
                        }
                    }
                    configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.CONNECT_DEVICE_SUCCESS)
                }

                is SoftAPProvisioner -> {

                }
            }

            // The second wait has the same shape and timeout as the first. Its outcome matters
            // only through deviceFound, so the launched job can last up to about twice the timeout
            // plus the time spent in the provisioner loop.
            listOf(
                async {
                    withTimeoutOrNull(timeout) {
                        isConnectToModuleStream.first { it }
                    }
                },
                async {
                    withTimeoutOrNull(timeout) {
                        val socketReceiveData = receiveSocketData().first()
                        deviceFound = true
                        configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_RECV_SUCCESS)
                    }
                }
            ).awaitAll()
        }

        // A caller cancelled while waiting ends the run too.
        try {
            provideWiFiCredentialsJob?.join()
        } finally {
            provideWiFiCredentialsJob?.cancel()
            provideWiFiCredentialsJob = null
        }

        // From here on the guard is clear, so a new provisioning run can start while this one
        // disconnects and reports its result.
        GizLog.logger.d("provideWiFiCredentials config end")

        // The connection is closed on both outcomes, after the wait job has finished or been
        // cancelled.
        disConnect();

        // deviceFound is set only by a received socket frame. A module that reconnects without
        // sending a frame still ends in GIZ_SDK_DEVICE_CONFIG_TIMEOUT.
        if (!deviceFound) {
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
     * Each dp is a name/value pair encoded against the device's data point config text. The
     * encoded bytes are sent Base64 encoded without line breaks, and the reply is discarded by map
     * to Unit.
     */
    override suspend fun sendDp(vararg dps: Pair<String, *>): Result<Unit> {
        val mac = associatedDevice.mac
        GizLog.logger.i("[$mac]start sendDp:${dps.joinToString(", ") { "${it.first}:${it.second}" }}")

        // Without a data point config nothing can be encoded, so the call fails before anything is
        // written.
        val dataPointConfig = associatedDevice[DeviceAttribute.DataPointConfigText]
            ?: return Result.failure(GizParseException.GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE)

        // The return inside getOrElse exits sendDp itself, so an encoding error is returned as the
        // failure and nothing is written.
        val encodedDataPoint = GizCommandParser.encodeWriteDataPoint(dataPointConfig, *dps)
            .getOrElse { throwable ->
                GizLog.logger.w(throwable, "[$mac]Parse sendDp Error")
                return Result.failure(throwable)
            }
        // NEW_DATA_POINT's command code is passed as an extra accepted reply code, so a data point
        // report also counts as the answer to this write.
        return writeCommandWithCallback(
            WriteDataPointRequestCommand(Base64.encodeToString(encodedDataPoint, Base64.NO_WRAP)),
            WriteDataPointResponseCommand::class.java,
            intArrayOf(DeviceCommandConstant.NEW_DATA_POINT.commandCode)
        ).onSuccess {
            GizLog.logger.i("[$mac]SendDp Successful")
        }.onFailure {
            GizLog.logger.w(it, "[$mac]SendDp Error")
        }.map { }
    }

    /**
     * The same sn goes into the read request and into decodeDataPoint, so the reply is decoded
     * with the serial number of this request. A null dps is passed to the encoder as it is.
     */
    override suspend fun getDp(dps: JsonArray?):Result<JsonObject> {
        val mac = associatedDevice.mac
        GizLog.logger.i("[$mac]start getDp: $dps")

        val dataPointConfig = associatedDevice[DeviceAttribute.DataPointConfigText]
            ?: return Result.failure(GizParseException.GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE)

        val encodedDataPoint = GizCommandParser.encodeReadDataPoint(dataPointConfig, dps)
            .getOrElse {
                GizLog.logger.w(it, "[$mac]Parse GetDp Error")
                return Result.failure(it)
            }
        val sn = DataPointRequestCommand.getSN()
        return writeCommandWithCallback(
            ReadDataPointRequestCommand(Base64.encodeToString(encodedDataPoint, Base64.NO_WRAP), sn),
            ReadDataPointResponseCommand::class.java,
            intArrayOf()
        ).onSuccess {
            GizLog.logger.i("[$mac]Send getDp Successful")
        }.onFailure {
            GizLog.logger.w(it, "[$mac]GetDp Error")
        }.mapCatching {
            GizCommandParser.decodeDataPoint(
                dataPointConfig, it.data, sn, DeviceCommandConstant.NEW_DATA_POINT.commandCode
            ).getOrThrow()
        }

    }

    /**
     * Keeps packets whose command is OLD_DATA_POINT+1, NEW_DATA_POINT or NEW_DATA_POINT+1. It
     * waits on the data point config gate, silently drops packets that fail to parse, and decodes
     * the rest into JSON on Dispatchers.Default.
     */
    override fun subscribeDp(): Flow<JsonObject> {
        return receiveCommandStream().filterDeviceCommand(
            intArrayOf(
                DeviceCommandConstant.OLD_DATA_POINT.commandCode + 1,
                DeviceCommandConstant.NEW_DATA_POINT.commandCode,
                DeviceCommandConstant.NEW_DATA_POINT.commandCode + 1
            )
        ).gateByAssociatedDeviceDataPointConfig()
            .mapToDeviceStateCommand(DataPointStateCommand::class.java)
            .mapNotNull { it.getOrNull() }
            .mapToDataPoint()
            .flowOn(Dispatchers.Default).retry()
    }

    /**
     * Sends the device info request with the default 2500 ms timeout and copies the four Wi-Fi and
     * MCU hardware and software versions into a DeviceInfo.
     */
    override suspend fun getDeviceInfo(): Result<DeviceInfoData> {
        val mac = associatedDevice.mac
        GizLog.logger.i("[$mac]start getDeviceInfo")
        return writeCommandWithCallback(
            ReadDeviceInfoRequestCommand,
            ReadDeviceInfoResponseCommand::class.java,
            intArrayOf()
        ).onFailure {
            GizLog.logger.w(it, "[$mac]GetDeviceInfo Error")
        }.onSuccess {
            GizLog.logger.i("[$mac]GetDeviceInfo Successful: $it.toString()")
        }.map { response ->
            DeviceInfo(
                response.wifiHardVersion,
                response.wifiSoftVersion,
                response.mcuHardVersion,
                response.mcuSoftVersion
            )
        }
    }

    /**
     * A non-suspending snapshot of the same status flow that the waits in this class observe.
     */
    override fun getStatus(): CapacityStatus {
        return subscribeStatus().value
    }

    /**
     * On success the returned passcode is stored on the device as DevicePasscode, which
     * authentication then reads to log in.
     */
    private suspend fun bindDevice(): Result<BindDeviceResponseCommand> {
        val mac = associatedDevice.mac
        GizLog.logger.i("[$mac]Start BindDevice")
        return writeCommandWithCallback(
            BindDeviceRequestCommand,
            BindDeviceResponseCommand::class.java,
            intArrayOf()
        ).onFailure { exception ->
            GizLog.logger.d(
                exception,
                "[$mac]BindDevice Error"
            )
        }.onSuccess {
            GizLog.logger.i("[$mac]BindDevice Successful")
            associatedDevice[DeviceAttribute.DevicePasscode] = it.passcode
        }
    }

    internal suspend fun loginDevice(passcode: String): Result<LoginDeviceResponseCommand> {
        return writeCommandWithCallback(
            LoginDeviceRequestCommand(passcode),
            LoginDeviceResponseCommand::class.java,
            intArrayOf()
        )
    }

    /**
     * On a bind failure, map keeps the failure, so the caller gets the bind exception rather than
     * false. After a successful bind the passcode is read back from the device, and the result is
     * true or false from isLoginSuccess.
     */
    protected open suspend fun authentication(): Result<Boolean> {
        val bindDeviceResult = bindDevice()
        if (!bindDeviceResult.isSuccess) {
            return bindDeviceResult.map { false }
        }
        associatedDevice[DeviceAttribute.DevicePasscode] = bindDeviceResult.getOrThrow().passcode
        return loginDevice(associatedDevice[DeviceAttribute.DevicePasscode]!!).map {
            it.isLoginSuccess()
        }
    }

    /**
     * The base version sends only ssid and password; sn, bssid and needBind are accepted so that
     * subclasses can use them.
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
                ssid = ssid, password = password
            ), ConfigureNetworkResponseCommand::class.java, intArrayOf()
        )
    }

    /**
     * Returns the encoded configure-network request, or null when encoding fails; the error itself
     * is discarded.
     */
    protected fun encodeConfigureNetworkCommand(ssid: String, password: String): ByteArray? {
        return GizCommandParser.encodeRequestCommand(
            ConfigureNetworkRequestCommand(
                ssid = ssid, password = password
            )
        ).fold(onSuccess = { rawData ->
            rawData
        }, onFailure = { throwable ->
            null
        })
    }

    protected suspend fun requestConfigureNetwork(
        ssid: String,
        password: String,
        sn: UInt?,
        bssid: String?,
        needBind: Boolean?
    ): Result<ConfigureNetworkResponseCommand> {
        // The password is sent with appendData added at its end, so the original password stays a
        // prefix of what the device receives.
        val (appendData, _) = getWifiConfigAppendData(needBind == true);
        // 采用扩展字段，即只在后边新增内容，不改变原数据
        val newPassword: String = password + appendData

        GizWifiConfigLogReport.sharedInstance.appendEvent(
            GizConfigLog(
                GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG,
                "开始发送数据"
            )
        )
        // Up to three sends, with no delay between them. The first success is returned
        // immediately, along with its log event.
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

        // After three failed sends it logs the no-ACK event and still returns a success holding a
        // default-constructed response, so provideWiFiCredentials continues to the wait stage.
        return Result.success(ConfigureNetworkResponseCommand())
    }

    /**
     * Races two children inside coroutineScope: one waits for the first parsed packet whose code
     * is in extraResponseCommands, the other fails with GIZ_SDK_MODULE_DISCONNECTED once status
     * leaves ONLINE. A status that is not ONLINE at the start matches at once. Each child throws
     * TimeoutCancellationException when timeoutInMillis passes, and the result is taken through
     * awaitFirst.
     */
    suspend fun <T : BaseParser> waitCmdWithTimeout(
        classOfT: Class<T>,
        extraResponseCommands: IntArray,
        timeoutInMillis: Long
    ): Result<T> {
        return coroutineScope {
            listOf(async {
                val commandStream =
                    receiveCommandStream().filterDeviceCommand(extraResponseCommands)
                        .mapToDeviceParser(classOfT).gateByAssociatedDeviceDataPointConfig()
                withTimeout(timeoutInMillis) {
                    return@withTimeout commandStream.first()
                }
            }, async {
                val status = subscribeStatus()
                withTimeout(timeoutInMillis) {
                    status.first { it != CapacityStatus.ONLINE }
                    return@withTimeout Result.failure<T>(GizConnectException.GIZ_SDK_MODULE_DISCONNECTED)
                }
            }).awaitFirst()
        }
    }

    /**
     * The accepted reply codes are the request's cmd+1 followed by the extras, so for a cmd of
     * 0x90 the reply must be 0x91 or one of the extras. The write runs in GlobalScope on IO, so
     * cancelling the caller does not cancel it.
     */
    open suspend fun <T : BaseParser> writeCommandWithCallback(
        parser: BaseParser,
        classOfT: Class<T>,
        extraResponseCommands: IntArray,
        timeoutInMillis: Long = 2500L
    ): Result<T> {
        GlobalScope.launch(Dispatchers.IO) {
            writeData(parser.toByteArray())
        }
        val commandList = intArrayOf(parser.cmd + 1, *extraResponseCommands);
        return waitCmdWithTimeout(classOfT, commandList, timeoutInMillis)
    }

    open suspend fun <T : DeviceResponseCommand> writeCommandWithCallback(
        deviceRequestCommand: DeviceRequestCommand,
        classOfT: Class<T>,
        extraResponseCommands: IntArray,
        timeoutInMillis: Long = 2500L
    ): Result<T> {
        // Same race as waitCmdWithTimeout, except that the write happens inside the reply branch,
        // after its subscription, and decoding goes through decodeResponseCommand. A write error
        // cancels the pending wait and becomes the result.
        return coroutineScope {
            listOf(async {
                // Collection starts before the write: the stream has replay 0, so a reply emitted
                // before collection would not be seen here.
                val commandStream =
                    receiveCommandStream().filterDeviceCommand(extraResponseCommands)
                        .mapToDeviceResponseCommand(classOfT)
                // UNDISPATCHED runs the body on the current thread up to its first suspension,
                // which is the collection inside first(), before writeCommand below is reached.
                val response = async(start = CoroutineStart.UNDISPATCHED) {
                    withTimeout(timeoutInMillis) {
                        return@withTimeout commandStream.first()
                    }
                }
                writeCommand(deviceRequestCommand)?.let {
                    response.cancel()
                    return@async Result.failure<T>(it)
                }
                return@async response.await()
            }, async {
                val status = subscribeStatus()
                return@async withTimeout(timeoutInMillis) {
                    status.first { it != CapacityStatus.ONLINE }
                    return@withTimeout Result.failure<T>(GizConnectException.GIZ_SDK_MODULE_DISCONNECTED)
                }
            }).awaitFirst()
        }
    }

    /**
     * The return inside onFailure leaves writeCommand with the encoding error. Otherwise the
     * result is writeData's value, which is null when the write succeeds.
     */
    protected suspend fun writeCommand(deviceRequestCommand: DeviceRequestCommand): Throwable? {
        return deviceRequestCommand.toDeviceRequestCommand().fold(
            onSuccess = {
                writeData(it)
            },
            onFailure = {
                return it
            }
        )
    }

    /**
     * A chunk that matches the header while the buffer is empty starts a packet. Further chunks
     * are appended only while a packet is open, and a headerless chunk arriving with an empty
     * buffer is dropped. Example: len 10, lenByteCount 1 and a first chunk of 8 bytes leave 10 - 8
     * + 4 + 1 = 7 bytes outstanding, so the 15-byte packet is emitted after 7 more arrive. Any
     * overshoot bytes are emitted with it.
     */
    protected open fun onReceiveData(value: ByteArray) {
        val baseData = BaseParser().apply {
            parse(value)
        }
        if (baseData.isMatchHeader() && tmpRawData.isEmpty()) {
            tmpRawData = value
            // 包总长-包头长+数据段长+数据段长字段
            tmpDataRemainLen = baseData.len.toInt() - value.size + 4 + baseData.lenByteCount
        } else if (tmpRawData.isNotEmpty()) {
            tmpRawData += value
            tmpDataRemainLen -= value.size
        }

        if (tmpDataRemainLen <= 0 && tmpRawData.isNotEmpty()) {
            // tryEmit never suspends. With replay 0, a packet emitted while nobody collects is
            // lost; with a slow collector, the single extra buffer slot drops the oldest packet.
            receiveDataStream.tryEmit(tmpRawData)
            tmpDataRemainLen = 0
            tmpRawData = byteArrayOf()
            return
        }
    }

    // 分包后的原始数据流
    protected val receiveDataStream = MutableSharedFlow<ByteArray>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * All waits and subscriptions share this one stream; each packet is logged at debug level as a
     * decimal byte list before it is passed on.
     */
    fun receiveCommandStream(): Flow<ByteArray> {
        return receiveDataStream.onEach { value ->
            GizLog.logger.d(value.contentToString())
        }
    }

    /**
     * Delegates to gateByDataPointConfig with the device's data point config text flow.
     */
    protected fun <T> Flow<T>.gateByAssociatedDeviceDataPointConfig(): Flow<T> {
        return gateByDataPointConfig(associatedDevice.subscribeDataPointConfigText())
    }

    fun <T : DeviceResponseCommand> Flow<ByteArray>.mapToDeviceResponseCommand(
        classOfT: Class<T>
    ): Flow<Result<T>> {
        // Decoding errors are carried as failed Results rather than thrown, so the stream keeps
        // running; callers decide whether to drop or return them.
        return map { rawData ->
            GizCommandParser.decodeResponseCommand(rawData, classOfT)
        }
    }

    /**
     * Builds a fresh T through its no-argument constructor for each packet. A missing constructor
     * or a parse exception becomes a failed Result.
     */
    fun <T : BaseParser> Flow<ByteArray>.mapToDeviceParser(
        classOfT: Class<T>
    ): Flow<Result<T>> {
        return map { rawData ->
            runCatching {
                classOfT.getDeclaredConstructor().newInstance().apply {
                    parse(rawData)
                }
            }
        }
    }

    protected fun <T : DeviceStateCommand> Flow<ByteArray>.mapToDeviceStateCommand(classOfT: Class<T>): Flow<Result<T>> {
        return map { rawData ->
            GizCommandParser.decodeStateCommand(rawData, classOfT)
        }
    }


    /**
     * The config text is cast to String, so a missing config throws here. A failed getDataPoint is
     * rethrown by getOrThrow, which ends the collection unless a retry is downstream, as in
     * subscribeDp.
     */
    protected fun Flow<DataPointStateCommand>.mapToDataPoint(): Flow<JsonObject> {
        return this.map {
            return@map getDataPoint(
                dataPointConfigText = associatedDevice.get(DeviceAttribute.DataPointConfigText) as String,
                it.data
            )
        }.map {
            return@map it.getOrThrow()
        }
    }

    /**
     * Encodes the command into raw packet bytes through GizCommandParser; encoding failures come
     * back as a failed Result, which writeCommand returns as its error.
     */
    private fun DeviceRequestCommand.toDeviceRequestCommand(): Result<ByteArray> {
        return GizCommandParser.encodeRequestCommand(this)
    }
}
