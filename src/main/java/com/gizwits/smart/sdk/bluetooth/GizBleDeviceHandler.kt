/*
 * Drives one Bluetooth LE module on Android. It opens a GATT connection and finds the service and
 * characteristics for the module's protocol: V2, V5, or the SAR-framed path chosen by
 * GizConfiguration.isQingKeProduct. It then turns on notifications and routes writes and received
 * bytes. onUpdateModuleProfile must run first, because it fills the lateinit context, adapter and
 * device and starts the reset subscriptions; connectGatt then hands bluetoothGattCallback to the
 * platform, which sets isConnectToModuleStream and, once the descriptor writes succeed,
 * isServiceAvailableStream. Outgoing V2 bytes are split by CURRENT_BLUETOOTH_MTU under writeMutex,
 * while V5 commands are packed by per-command parsers given the MTU and the sn from snManageV5.
 * Incoming notifications pass through onReceiveData, which reassembles V5 frames into
 * receiveDataStreamV5, rebuilds SAR fragments into the base receiveDataStream, or hands V2 bytes
 * to the base class.
 */
package com.gizwits.smart.sdk.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.bluetooth.common.SnManageV5
import com.gizwits.smart.sdk.bluetooth.parserV5.ActivatorParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.BasePackParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.BaseParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.BleResetParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.CheckDeviceOtaStateV5
import com.gizwits.smart.sdk.bluetooth.parserV5.DataPointParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.GetDeviceInfoV5
import com.gizwits.smart.sdk.bluetooth.parserV5.GetDeviceStatusParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.LoginParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.OTAComplateV5
import com.gizwits.smart.sdk.bluetooth.parserV5.OTADataV5
import com.gizwits.smart.sdk.common.BlueToothVersion
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizBleModuleProfile
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.common.GizProtocolVersionEnum
import com.gizwits.smart.sdk.common.combineTransformLatest
import com.gizwits.smart.sdk.core.capacity.BleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.core.data.model.DeviceInfoData
import com.gizwits.smart.sdk.core.module.GizBaseDeviceHandler
import com.gizwits.smart.sdk.core.module.filterDeviceCommand
import com.gizwits.smart.sdk.core.module.model.ConfigureNetworkResponseCommand
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstant
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.exception.GizParseException
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAProgressData
import com.gizwits.smart.sdk.parser.ota.OtaCompleteParser
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 蓝牙设备处理器
 */
@SuppressLint("MissingPermission")
open class GizBleDeviceHandler internal constructor(associatedDevice: GizDeviceImpl) :
    GizBaseDeviceHandler(associatedDevice), BleCapability {

    /**
     * V5 设备回调数据流
     */
    protected val receiveDataStreamV5 =
        MutableSharedFlow<ByteArray>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * V5 设备回调数据流（带Log打印）
     */
    internal fun receiveCommandStreamV5(): Flow<ByteArray> {
        // Each call wraps the shared flow anew, so every collector logs each frame it receives in
        // hex. The shared flow keeps one extra slot and drops the oldest frame, so a collector
        // that falls behind during a burst loses frames instead of blocking tryEmit.
        return receiveDataStreamV5.onEach { data ->
            GizLog.logger.i("receiveCommandStreamV5: ${data.toHexString()}")
        }
    }

    /**
     * Every V5 command packed in this class, and the 0x7F wrapper built in onCharacteristicRead,
     * takes its sn from snValue here.
     */
    internal val snManageV5 = SnManageV5()

    /**
     * 应用上下文，在更新模组信息时赋值
     */
    internal lateinit var applicationContext: Context

    /**
     * BluetoothManager 实例
     */
    internal lateinit var bluetoothManager: BluetoothManager

    /**
     * BluetoothAdapter 实例
     */
    internal lateinit var bluetoothAdapter: BluetoothAdapter

    /**
     * BluetoothDevice 实例
     */
    internal lateinit var bluetoothDevice: BluetoothDevice

    /**
     * Held by the write job in writeV2Data for a payload's whole chunk sequence plus the trailing
     * 100 ms pause, so the chunks of two payloads never interleave on gattCharacteristic.
     */
    internal val writeMutex = Mutex()

    /**
     * 目前的蓝牙通道 MTU 大小
     */
    internal var CURRENT_BLUETOOTH_MTU = 0xFF

    /**
     * OTA 回调
     */
    internal var otaCompleteHandler: ((Result<Unit>) -> Unit)? = null

    /**
     * OTA 超时任务
     */
    internal var otaTimeoutJob: Job? = null

    /**
     * OTA 等待锁任务
     */
    internal var otaWaitLockJob: Job? = null

    /**
     * 临时存储数据
     */
    internal var tmpRawDataV5 = BasePackParserV5()

    /**
     * 庆科 SAR 分包的缓冲区
     */
    private var qingKeSarBuffer: ByteArray = byteArrayOf()

    /**
     * 蓝牙 gatt 连接
     */
    internal lateinit var bluetoothGatt: BluetoothGatt

    /**
     * 蓝牙协议2.0 / 庆科 写入特征值
     */
    internal lateinit var gattCharacteristic: BluetoothGattCharacteristic

    /**
     * 蓝牙协议5.0 特征值
     */
    internal lateinit var gattV5Characteristic: BluetoothGattCharacteristic
    /**
     * Acknowledged-write V5 characteristic set in onServicesDiscovered; sendWiFiCredentialsData
     * writes through it, whereas cancelUpgrade uses the write-without-response
     * gattV5Characteristic.
     */
    internal lateinit var gattV5WriteCharacteristic: BluetoothGattCharacteristic
    /**
     * V5 read characteristic; read results for it arrive in onCharacteristicRead, which repacks
     * them as command 0x7F.
     */
    internal lateinit var gattV5ReadCharacteristic: BluetoothGattCharacteristic

    /**
     * Latest job started by connectAsync; each new job is handed the previous one, and _disConnect
     * cancels it.
     */
    private var connectModuleJob: Job? = null

    /**
     * 判断蓝牙是否已连接 gatt
     */
    internal var isConnectGatt = false

    /**
     * Platform callbacks for the GATT link. They arrive on a Binder thread, so reconnects,
     * rediscovery and the disconnect flag reset are launched on moduleScope.
     */
    private val bluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val mac = associatedDevice.mac
            GizLog.logger.i("[$mac]start onConnectionStateChange: $newState")
            /**
             * 连接发生问题时（status!=0），此时就报错。
             */
            if (status != BluetoothGatt.GATT_SUCCESS) {
                GizLog.logger.e("[$mac]Connection failed with status: $status")

                /**
                 * 如遇以下错误，则尝试重新连接
                 */
                when (status) {
                    // Status 62 and GATT_ERROR close the failed handle and open a new one; the
                    // return skips the newState handling, so the flags stay as they were until the
                    // new link reports. Any other nonzero status falls through and is handled by
                    // newState as if it had succeeded.
                    62,
                    GATT_ERROR -> {
                        moduleScope.launch {
                            GizLog.logger.i("[$mac]close gatt and reconnect")
                            gatt.close()
                            bluetoothGatt = connectGatt()
                        }
                        return
                    }
                }
            }

            /**
             * 其余情况按新的连接状态处理
             */
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Marks the link as up before discovery. Commands still wait for
                    // isServiceAvailableStream, which only the last successful descriptor write
                    // sets.
                    isConnectToModuleStream.value = true

                    // 根据需要设置连接优先级
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // requestConnectionPriority exists from API 21; any exception is only
                        // logged and does not stop discovery.
                        try {
                            // 尝试设置连接优先级为高优先级
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                        } catch (e: Exception) {
                            GizLog.logger.e("Failed to set connection priority: ${e.message}")
                        }
                    }

                    // V2 协议先请求 MTU
                    val moduleProfile = moduleProfileStream.value
                    // V2 first asks for an MTU of 515. Service discovery then starts from
                    // onMtuChanged while the service is still unavailable. Discovery only starts
                    // here if the request is refused.
                    if (moduleProfile?.protocolVersion == GizProtocolVersionEnum.V2) {
                        val isRequestMtuSuccess = gatt.requestMtu(515)
                        GizLog.logger.i("[$mac] requestMtu success: $isRequestMtuSuccess")

                        // 如果 requestMtu 失败，尝试直接扫描服务
                        if (!isRequestMtuSuccess) {
                            // If the MTU request is refused, discovery starts at once; if even
                            // that call is rejected, tryDiscoverServices repeats it from a
                            // coroutine.
                            val isSuccess = gatt.discoverServices()
                            if (isSuccess) {
                                GizLog.logger.i("[$mac] discoverServices success")
                            } else {
                                GizLog.logger.i("[$mac] discoverServices failed, try to discover services")
                                tryDiscoverServices(gatt)
                            }
                        }
                    } else {
                        // V5 and the SAR path keep the preset MTU from onUpdateModuleProfile and
                        // go straight to discovery.
                        gatt.discoverServices()
                    }
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    // All three flags drop together, so checkIsServiceAvailable fails and the
                    // status stream sees the logout. connectGatt was opened with autoConnect, so
                    // the platform may report STATE_CONNECTED again later.
                    moduleScope.launch {
                        isConnectToModuleStream.value = false
                        isModuleLoginStream.value = false
                        isServiceAvailableStream.value = false
                    }
                }
            }
        }

        /**
         * 重新尝试发现服务
         */
        private fun tryDiscoverServices(gatt: BluetoothGatt) {
            // Rediscovery runs from an IO coroutine, not inside the callback. Every failed lookup
            // below, a failed discovery and a failed descriptor write all come back here, with no
            // counter.
            moduleScope.launch(Dispatchers.IO) {
                gatt.discoverServices()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val mac = associatedDevice.mac
            GizLog.logger.i("[$mac]start onServicesDiscovered: $gatt.services status: $status")
            // A failed discovery restarts discovery instead of reporting an error.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                tryDiscoverServices(gatt)
                return
            }
            // Precondition: onUpdateModuleProfile has already stored a profile. connectGatt cannot
            // run before that anyway, because it uses the device and context set there.
            val gizBleModuleProfile = moduleProfileStream.value!!
            // The SAR product check comes before the protocol version, so such a product takes
            // this branch whatever protocolVersion says.
            if (GizConfiguration.isQingKeProduct(associatedDevice.productKey)) {
                /**
                 * 检查 gatt 服务
                 */
                val gattService =
                    gatt.getService(GATT_QINGKE_SERVICE_UUID)
                        ?: run {
                            GizLog.logger.e("gatt Services Not Found")
                            tryDiscoverServices(gatt)
                            return
                        }
                val gattWriteCharacteristic =
                    gattService.getCharacteristic(GATT_QINGKE_CHARACTERISTIC_FOR_WRITE_UUID) ?: run {
                        GizLog.logger.e("gatt Services gattWriteCharacteristic is Null")
                        tryDiscoverServices(gatt)
                        return
                    }
                // Stored before the notify lookup; writeV2Data sends its SAR packets through this
                // same gattCharacteristic field.
                gattCharacteristic = gattWriteCharacteristic
                val gattNotifyCharacteristic =
                    gattService.getCharacteristic(GATT_QINGKE_CHARACTERISTIC_FOR_NOTIFY_UUID) ?: run {
                        GizLog.logger.e("gatt Services gattNotifyCharacteristic is Null")
                        tryDiscoverServices(gatt)
                        return
                    }
                // This path makes only one descriptor write, so its success in onDescriptorWrite
                // makes the service available.
                enableNotifications(
                    gattNotifyCharacteristic,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                )
            } else {

                // A protocol version outside V2 and V5 sets up nothing here, so the service never
                // becomes available for it.
                when (gizBleModuleProfile.protocolVersion) {
                    GizProtocolVersionEnum.V2 -> {
                        /**
                         * 检查 gatt 服务
                         */
                        val gattService = gatt.getService(GATT_V2_SERVICE_UUID) ?: run {
                            tryDiscoverServices(gatt)
                            return
                        }
                        // V2 uses a single characteristic for writes and for notifications.
                        val gattCharacteristic =
                            gattService.getCharacteristic(GATT_V2_CHARACTERISTIC_UUID) ?: run {
                                tryDiscoverServices(gatt)
                                return
                            }
                        this@GizBleDeviceHandler.gattCharacteristic = gattCharacteristic
                        enableNotifications(gattCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    }

                    GizProtocolVersionEnum.V5 -> {
                        /**
                         * 检查 gatt 服务
                         */
                        val gattService = gatt.getService(GATT_V5_SERVICE_UUID) ?: run {
                            GizLog.logger.e("gatt Services Not Found")
                            tryDiscoverServices(gatt)
                            return
                        }

                        val gattWriteNoResponseCharacteristic =
                            gattService.getCharacteristic(GATT_V5_CHARACTERISTIC_FOR_WRITE_NO_RESPONSE_UUID) ?: run {
                                tryDiscoverServices(gatt)
                                GizLog.logger.e("gatt Services gattWriteNoResponseCharacteristic is Null")
                                return
                            }
                        // The write type is set on the characteristic object itself. Writes
                        // through gattV5Characteristic therefore go without response, while the
                        // characteristic below uses acknowledged writes.
                        gattWriteNoResponseCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        gattV5Characteristic = gattWriteNoResponseCharacteristic

                        val gattWriteCharacteristic =
                            gattService.getCharacteristic(GATT_V5_CHARACTERISTIC_FOR_WRITE_UUID) ?: run {
                                GizLog.logger.e("gatt Services gattWriteCharacteristic is Null")
                                tryDiscoverServices(gatt)
                                return
                            }
                        gattWriteCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        gattV5WriteCharacteristic = gattWriteCharacteristic

                        val gattReadCharacteristic =
                            gattService.getCharacteristic(GATT_V5_CHARACTERISTIC_READ_UUID) ?: run {
                                GizLog.logger.e("gatt Services gattReadCharacteristic is Null")
                                tryDiscoverServices(gatt)
                                return
                            }

                        gattV5ReadCharacteristic = gattReadCharacteristic

                        // Only the indicate descriptor is written now; onDescriptorWrite writes
                        // the notify descriptor after this one succeeds.
                        val gattIndicateCharacteristic =
                            gattService.getCharacteristic(GATT_V5_CHARACTERISTIC_FOR_INDICATE_UUID) ?: run {
                                GizLog.logger.e("gatt Services gattIndicateCharacteristic is Null")
                                tryDiscoverServices(gatt)
                                return
                            }

                        enableNotifications(
                            gattIndicateCharacteristic,
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        )

                        // The notify characteristic is enabled from onDescriptorWrite, once the
                        // indicate descriptor's write is done: a descriptor write made while
                        // another is pending is refused.
                        gattService.getCharacteristic(GATT_V5_CHARACTERISTIC_FOR_NOTIFY_UUID) ?: run {
                            GizLog.logger.e("gatt Services gattNotifyCharacteristic is Null")
                            tryDiscoverServices(gatt)
                            return
                        }
                    }

                    else -> Unit
                }
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            val mac = associatedDevice.mac
            GizLog.logger.i("[$mac]start onCharacteristicRead: ${characteristic.value.toHexString()}")
            // Only successful reads of the V5 read characteristic are forwarded; other reads are
            // logged and dropped.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.uuid == GATT_V5_CHARACTERISTIC_READ_UUID) {
                // 将读取到的数据封装成 0x7F 指令交给 V5 数据流
                val parser = BaseParserV5(10000)
                // Packs the raw value as command 0x7F with the current sn, passing 10000 where the
                // other parsers take CURRENT_BLUETOOTH_MTU. Only the first packed array is
                // emitted; getDeviceInfo waits for command 0x7F.
                parser.pack(0x7F.toByte(), snManageV5.snValue.toUInt(), characteristic.value)
                receiveDataStreamV5.tryEmit(parser.byteArray.get(0))
            }
        }

        // Older Android versions report notifications through this overload and read the bytes
        // from characteristic.value. The three-argument overload below receives them as a
        // parameter, and both feed handleDeviceRawData.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val mac = associatedDevice.mac
            GizLog.logger.i("onCharacteristicChanged[$mac]: ${characteristic.value.toHexString()}")
            handleDeviceRawData(characteristic, characteristic.value)
        }

        // API 33 and later pass the notified bytes directly instead of through the deprecated
        // characteristic.value.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            val mac = associatedDevice.mac
            GizLog.logger.i("onCharacteristicChanged[$mac]: ${value.toHexString()}")
            handleDeviceRawData(characteristic, value)
        }

        // Every notification goes to onReceiveData, whichever characteristic it came from; the
        // stored profile, not the source, picks the parser.
        fun handleDeviceRawData(
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            onReceiveData(value)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            GizLog.logger.i("onDescriptorWrite: ${descriptor.uuid} $status")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // After the V5 indicate descriptor succeeds, the notify descriptor is written.
                // Returning here leaves the service unavailable until that second write reports
                // back.
                if (descriptor.characteristic.uuid == GATT_V5_CHARACTERISTIC_FOR_INDICATE_UUID) {
                    enableNotifications(
                        descriptor.characteristic.service.getCharacteristic(GATT_V5_CHARACTERISTIC_FOR_NOTIFY_UUID),
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    )
                    return
                }
                // The last successful descriptor write (V5's notify, else the only one) marks the
                // service as available.
                isServiceAvailableStream.value = true
            } else {
                // A failed descriptor write restarts discovery, which repeats the characteristic
                // lookup and the notification setup.
                tryDiscoverServices(gatt)
            }
        }

        /**
         * 设置通知
         */
        fun enableNotifications(characteristic: BluetoothGattCharacteristic, descriptorValue: ByteArray) {
            // Reads the lateinit bluetoothGatt, so it must already have been assigned from
            // connectGatt.
            val gatt = bluetoothGatt

            GizLog.logger.i("enableNotifications : $characteristic $descriptorValue")
            // 启用通知
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                GizLog.logger.e("enableNotifications failed: $characteristic")
                return
            }
            // 获取描述符（启用通知描述符：00002902-0000-1000-8000-00805F9B34FB）
            val descriptor = characteristic.getDescriptor(GATT_DESCRIPTOR_UUID)

            // 写入描述符
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 added writeDescriptor with an explicit value; older versions carry the
                // value on the descriptor object.
                gatt.writeDescriptor(descriptor, descriptorValue)
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = descriptorValue
                gatt.writeDescriptor(descriptor)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            val mac = associatedDevice.mac
            GizLog.logger.i("[$mac]start onMtuChanged: $mtu")
            // Three bytes of the ATT MTU are protocol header, so the payload is mtu - 3; for
            // example, 247 gives 244. It replaces this device's preset, also when smaller.
            val realMtu = mtu - 3
            CURRENT_BLUETOOTH_MTU = realMtu
            // Once the service is available, later MTU changes only update CURRENT_BLUETOOTH_MTU
            // and do not rediscover.
            if (!isServiceAvailableStream.value) {
                // 服务尚不可用时重新发现服务
                tryDiscoverServices(gatt)
            }
        }
    }

    internal val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra reads as 0, which equals neither STATE_ON nor
                    // STATE_TURNING_ON, so such an intent is ignored.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                    val prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0)

                    // Reconnects only on the TURNING_ON to ON transition and only while
                    // isConnectGatt is set; the new handle replaces bluetoothGatt.
                    if (state == BluetoothAdapter.STATE_ON && prevState == BluetoothAdapter.STATE_TURNING_ON) {
                        if (isConnectGatt) {
                            bluetoothGatt = connectGatt() ?: return
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取是否连接到 Server 服务
     */
    internal val isServiceAvailableStream = MutableStateFlow(false)

    /**
     * 模块扫描时间
     */
    internal val discoverTimeStream = MutableStateFlow<Long?>(null)

    /**
     * 模块状态
     */
    private val moduleCapacityStatusStream = moduleCapacityStatusStream(discoverTimeStream, isModuleLoginStream)

    /**
     * 最后在线的时间戳
     */
    private var lastOnlineTimeInMillis: Long = 0

    /**
     * 根据扫描时间与登录状态计算模块状态，在线时到达阈值后重新计算
     */
    private fun moduleCapacityStatusStream(
        discoverTimeStream: Flow<Long?>,
        isModuleLoginStream: Flow<Boolean>
    ): StateFlow<CapacityStatus> {
        // replay = 1 with an initial Unit gives retryStream a value from the start. Each later
        // emission, after the delay below, makes the status be worked out again with the same scan
        // time.
        val retryStream = MutableSharedFlow<Unit>(replay = 1).apply {
            tryEmit(Unit)
        }
        // Login wins over everything. Without login, a null scan time means OFFLINE; otherwise the
        // fresher of scan time and lastOnlineTimeInMillis must be under the threshold. This runs
        // in a property initializer, so discoverTimeStream must stay declared above
        // moduleCapacityStatusStream.
        return combineTransformLatest(
            discoverTimeStream,
            isModuleLoginStream,
            retryStream
        ) { discoverTime: Long?, isModuleLogin: Boolean, _: Unit ->
            if (isModuleLogin) {
                emit(CapacityStatus.ONLINE_CONTROLLABLE)
                return@combineTransformLatest
            }
            if (discoverTime == null) {
                emit(CapacityStatus.OFFLINE)
                return@combineTransformLatest
            }
            // Scan timestamps are elapsed-realtime nanoseconds, so dividing the difference by 1000
            // twice gives milliseconds: a scan 3_000_000_000 ns ago gives 3000 ms.
            val discoveryDelay = (SystemClock.elapsedRealtimeNanos() - discoverTime) / 1000 / 1000
            // While lastOnlineTimeInMillis stays at 0, this is the full wall-clock epoch time, far
            // above the threshold, so discoveryDelay decides minDelay.
            val lastOnlineDelay = System.currentTimeMillis() - lastOnlineTimeInMillis
            val minDelay = minOf(discoveryDelay, lastOnlineDelay)
            val isValid = minDelay < BLUETOOTH_LIVE_THRESHOLD_IN_MILLIS
            if (isValid) {
                emit(CapacityStatus.ONLINE)
                // Example: minDelay 2000 ms against the 6000 ms threshold waits 4000 ms, then the
                // retry re-evaluates. By then minDelay is about 6000 and no longer below the
                // threshold, so OFFLINE follows unless a newer scan time or a login has arrived.
                delay(BLUETOOTH_LIVE_THRESHOLD_IN_MILLIS - minDelay)
                retryStream.emit(Unit)
            } else {
                GizLog.logger.i("Ble device loss ${associatedDevice.mac}")
                emit(CapacityStatus.OFFLINE)
            }
        }.distinctUntilChanged()
            .stateIn(moduleScope, SharingStarted.Eagerly, CapacityStatus.OFFLINE)
    }

    /**
     * 更新模组信息
     */
    internal fun onUpdateModuleProfile(gizBleModuleProfile: GizBleModuleProfile) {
        // Every scan updates the scan time, even when the profile itself is unchanged; this is
        // what keeps the status ONLINE.
        discoverTimeStream.value = gizBleModuleProfile.scanResult.timestampNanos
        // First profile only: fills the lateinit context, manager, adapter and device that
        // connectGatt and the callbacks rely on, presets the MTU, and starts the reset
        // subscriptions once, for the version seen now.
        if (moduleProfileStream.value == null) {
            applicationContext = gizBleModuleProfile.context
            bluetoothManager = applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothAdapter = bluetoothManager.adapter
            bluetoothDevice = gizBleModuleProfile.scanResult.device
            moduleProfileStream.value = gizBleModuleProfile
            /**
             * 处理蓝牙的版本的MTU信息
             */
            CURRENT_BLUETOOTH_MTU = when (gizBleModuleProfile.blueToothVersion) {
                // Preset used until an MTU exchange completes; onMtuChanged then overwrites it.
                // Later profiles never reset it.
                BlueToothVersion.BLE4 -> 0x14
                BlueToothVersion.BLE42 -> 0xFF
                BlueToothVersion.BLE50 -> 0xFF
            }
            runSubscribeDeviceResetCmd()
        } else {
            val old = moduleProfileStream.value
            // A later profile replaces the stored one only when isSame reports a difference, so
            // repeated identical scans do not re-notify moduleProfileStream subscribers.
            if (!gizBleModuleProfile.isSame(old)) {
                moduleProfileStream.value = gizBleModuleProfile
            }
        }
    }

    /**
     * 获取当前模块信息
     */
    override val moduleProfile: GizBleModuleProfile? get() = moduleProfileStream.value

    /**
     * 订阅模块信息
     */
    override fun subscribeModuleProfile(): StateFlow<GizBleModuleProfile?> = moduleProfileStream.asStateFlow()

    /**
     * Null until the first onUpdateModuleProfile. getDeviceVersion reads a null profile as V2, and
     * onReceiveData drops data while it is null.
     */
    internal val moduleProfileStream = MutableStateFlow<GizBleModuleProfile?>(null)

    /**
     * 检查依赖前置服务是否可用
     */
    internal fun checkIsServiceAvailable(): Throwable? {
        // Both failures map to the same exception; null means writes may proceed.
        if (!isConnectToModuleStream.value) {
            return GizCtrlException.GIZ_SDK_BLE_CANNOT_FIND_DEVICE_SERVER_OR_CHARACTERISTICS
        }
        if (!isServiceAvailableStream.value) {
            return GizCtrlException.GIZ_SDK_BLE_CANNOT_FIND_DEVICE_SERVER_OR_CHARACTERISTICS
        }
        return null
    }

    /**
     * 连接设备，超时或取消时清理 gatt
     */
    override suspend fun connect(): Result<Unit> {
        // Starts or chains a connection job first, then returns at once if already logged in.
        connectAsync()
        if (isModuleLoginStream.value) {
            return Result.success(Unit)
        }
        return try {
            // Waits until isModuleLoginStream turns true. A null result means CONNECT_TIMEOUT
            // passed; the GATT is then torn down so that a later connect starts fresh.
            val result: Boolean? = withTimeoutOrNull(CONNECT_TIMEOUT) {
                isModuleLoginStream.first { it }
            }
            if (result == null) {
                GizLog.logger.i("ble connect timeout, clean gatt.")
                _disConnect()
                Result.failure(GizConnectException.GIZ_SDK_CONNECTION_REFUSED)
            } else {
                Result.success(Unit)
            }
        } catch (e: TimeoutCancellationException) {
            GizLog.logger.e("ble connect cancel, clean gatt.")
            _disConnect()
            Result.failure(GizConnectException.GIZ_SDK_CONNECTION_REFUSED)
        }
    }

    /**
     * 异步发起连接，替换上一次的连接任务
     */
    @Synchronized
    override fun connectAsync() {
        // Already logged in: there is nothing to start.
        if (isModuleLoginStream.value) {
            return
        }
        // @Synchronized makes reading and replacing connectModuleJob one step, so two concurrent
        // calls chain their jobs instead of both seeing the same previous job.
        val lastConnectModuleJob = connectModuleJob
        // Runs on Main and passes the previous job to the connectAsync overload that takes it.
        connectModuleJob = moduleScope.launch(Dispatchers.Main) {
            connectAsync(lastConnectModuleJob)
        }
    }

    /**
     * 主动断开连接
     */
    override suspend fun disConnect(): Result<Unit> {
        GizLog.logger.i("user call disconnect ble")
        return _disConnect()
    }

    /**
     * 断开连接
     */
    suspend fun _disConnect(): Result<Unit> {
        GizLog.logger.i("start call disconnect ble")
        // isConnectGatt guards the lateinit bluetoothGatt: when it is false, nothing is closed and
        // success is returned.
        if (!isConnectGatt) {
            GizLog.logger.i("ble is not connect")
            return Result.success(Unit)
        }
        /**
         * 关掉连接任务
         */
        connectModuleJob?.cancel()
        // Stamps the scan time with now. The status stream therefore reports ONLINE, not
        // controllable, for up to BLUETOOTH_LIVE_THRESHOLD_IN_MILLIS after a disconnect, then
        // OFFLINE.
        discoverTimeStream.value = SystemClock.elapsedRealtimeNanos()
        isModuleLoginStream.value = false
        isServiceAvailableStream.value = false
        isConnectToModuleStream.value = false
        // close follows disconnect, so this handle is released for good; the next connection needs
        // connectGatt again.
        bluetoothGatt.disconnect()
        bluetoothGatt.close()
        return Result.success(Unit)
    }

    /**
     * 获取模块连接状态
     */
    internal fun subscribeModuleConnectionState(): StateFlow<Boolean> {
        return isConnectToModuleStream.asStateFlow()
    }

    /**
     * 获取当前连接状态
     */
    override fun subscribeStatus(): StateFlow<CapacityStatus> {
        // Every caller gets the same StateFlow, which was started eagerly on moduleScope when the
        // handler was built.
        return moduleCapacityStatusStream
    }

    /**
     * 写入数据
     */
    public override suspend fun writeData(data: ByteArray): Throwable? {
        // A null profile goes to writeV2Data. Raw writes are refused for V5, whose traffic goes
        // through the parser-based writeV5Data paths.
        return when (moduleProfileStream.value?.protocolVersion) {
            GizProtocolVersionEnum.V5 -> GizCtrlException.GIZ_SDK_DEVICE_NOT_READY
            else -> writeV2Data(data)
        }
    }

    /**
     * 发送 dp 数据
     */
    override suspend fun sendDp(vararg dps: Pair<String, Any?>): Result<Unit> {
        // getDeviceVersion treats a missing profile as V2, so the base implementation handles that
        // case.
        return when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> {
                /**
                 * SDK 提前检查当前设备版本所需的信息是否准备好
                 */
                val dataPointConfig = associatedDevice.get(DeviceAttribute.DataPointConfigText) as String?
                    ?: return Result.failure(GizParseException.GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE)

                // Packs the dp pairs against the product's data point config, using the current sn
                // and the current MTU.
                val command = DataPointParserV5(CURRENT_BLUETOOTH_MTU).apply {
                    pack(snManageV5.snValue.toUInt(), dataPointConfig, *dps)
                }
                // The reply is decoded as DataPointParserV5 and then discarded by map { }, so a
                // success carries only Unit.
                writeV5CommandWithSnCallback(command, DataPointParserV5::class.java, 2000L).onSuccess {
                    GizLog.logger.i("[${associatedDevice.mac}]SendDp Successful")
                }.onFailure {
                    GizLog.logger.w(it, "[${associatedDevice.mac}]SendDp Error")
                }.map { }
            }

            else -> super.sendDp(*dps)
        }

    }

    /**
     * V5 modules take the Wi-Fi credentials as command 0x40 and report their steps as 0x42
     * (subscribeDeviceConfigResV5); the password already carries the bind suffix
     * (requestConfigureNetwork), so the parser appends none. V2 sends the base's 0x01.
     */
    override suspend fun sendWiFiCredentialsData(
        ssid: String,
        password: String,
        sn: UInt?,
        bssid: String?,
        needBind: Boolean?
    ): Result<ConfigureNetworkResponseCommand> {
        return when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> {
                // A missing bssid becomes an empty string, and a missing sn becomes 0u, before
                // packing.
                val command = ActivatorParserV5(CURRENT_BLUETOOTH_MTU)
                    .pack(ssid, bssid ?: "", password, snManageV5.snValue.toUInt(), sn ?: 0u, false)
                // Written over the acknowledged V5 characteristic. Success returns a
                // default-constructed ConfigureNetworkResponseCommand at once, without waiting for
                // any reply.
                writeV5Data(command, gattV5WriteCharacteristic)?.let { Result.failure(it) }
                    ?: Result.success(ConfigureNetworkResponseCommand())
            }

            else -> super.sendWiFiCredentialsData(ssid, password, sn, bssid, needBind)
        }
    }

    override suspend fun queryResetFlag(): Result<Unit> {
        return when (getDeviceVersion()) {
            // V5 reports success without sending anything to the module.
            GizProtocolVersionEnum.V5 -> Result.success(Unit)
            else -> super.queryResetFlag()
        }
    }

    override suspend fun getDeviceInfo(): Result<DeviceInfoData> {
        return when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> {
                val command = GetDeviceInfoV5(CURRENT_BLUETOOTH_MTU).apply {
                    pack(snManageV5.snValue.toUInt())
                    GizLog.logger.i("start get device info")
                }
                // Waits for command 0x7F, the command that onCharacteristicRead wraps
                // read-characteristic values in, and decodes the reply as GetDeviceInfoV5; 2000L
                // is the wait passed in.
                writeV5CommandWithCallback(command, GetDeviceInfoV5::class.java, intArrayOf(0x7F), 2000L)
            }

            else -> return super.getDeviceInfo()
        }
    }

    /**
     * 获取 dp
     */
    override suspend fun getDp(dps: JsonArray?): Result<JsonObject> {
        return when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> {
                /**
                 * SDK 提前检查当前设备版本所需的信息是否准备好
                 */
                val dataPointConfig = associatedDevice.get(DeviceAttribute.DataPointConfigText) as String?
                    ?: return Result.failure(GizParseException.GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE)
                // A null dps is passed to pack as is.
                val command = GetDeviceStatusParserV5(CURRENT_BLUETOOTH_MTU).apply {
                    pack(snManageV5.snValue.toUInt(), dataPointConfig, dps)
                }
                // The reply is decoded as DataPointParserV5, as in sendDp; mapCatching turns an
                // exception while reading dataPoint into a failure.
                writeV5CommandWithSnCallback(command, DataPointParserV5::class.java, 2000L).mapCatching {
                    it.dataPoint
                }
            }

            else -> super.getDp(dps)
        }

    }

    /**
     * 设备认证
     */
    public override suspend fun authentication(): Result<Boolean> {
        // Without a profile, authentication cannot start.
        val module = moduleProfileStream.value ?: return Result.failure(GizCtrlException.GIZ_SDK_DEVICE_NOT_READY)
        if (!module.requiresAuthentication) {
            GizLog.logger.d("Skip authorization")
            return Result.success(true)
        }
        return when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> {
                // A key missing from the cache becomes an empty string and is still sent.
                val bleKey = GizTripletCache.get(
                    associatedDevice.productKey,
                    associatedDevice.mac,
                    module.authenticationMethod
                ) ?: ""
                val command = LoginParserV5(CURRENT_BLUETOOTH_MTU).pack(snManageV5.snValue.toUInt(), bleKey)
                // Waits for DEVICE_REPLY_BLE_KEY and yields the parser's result flag, so a
                // successful exchange can still carry false.
                val data = writeV5CommandWithCallback(command, LoginParserV5::class.java, intArrayOf(DeviceCommandConstantV5.DEVICE_REPLY_BLE_KEY.commandCode), 2000L).map {
                    it.result
                }
                if (data.isSuccess) {
                    data
                } else {
                    GizLog.logger.e("auth error, ble key is invalid")
                    // Only a failed exchange drops the cached key for this product key and mac; a
                    // successful reply carrying false keeps it.
                    GizTripletCache.removeCache(associatedDevice.productKey, associatedDevice.mac)
                    data
                }
            }

            else -> return super.authentication()
        }

    }

    private suspend fun writeV2Data(data: ByteArray): Throwable? {
        val mac = associatedDevice.mac
        // Precondition: the link is up and notifications are set; otherwise the error is returned
        // and nothing is written.
        checkIsServiceAvailable()?.let {
            return it
        }
        // The writes run in a launched IO job and this method returns null right away. A null
        // result therefore only means the write was queued; per-chunk outcomes are only logged.
        moduleScope.launch(Dispatchers.IO) {
            writeMutex.withLock {
                // The MTU is read once, under the lock, so an onMtuChanged during the write does
                // not change the chunk size in the middle of a payload.
                val writebufferSize = CURRENT_BLUETOOTH_MTU
                GizLog.logger.i("writeV2Data data length: ${data.size}, mtu: $writebufferSize")

                if (!GizConfiguration.isQingKeProduct(associatedDevice.productKey)) {
                    // 按 writebufferSize 分次写入
                    val totalDataSize = data.size
                    var chunkEndIndex: Int
                    var isSuccess: Boolean
                    // Example with an MTU of 255 and 600 bytes: the starts 0, 255 and 510 give
                    // chunks of 255, 255 and 90 bytes. Empty data gives the range 0..-1, so
                    // nothing is written.
                    for (chunkStartIndex in 0..(totalDataSize - 1) step writebufferSize) {
                        chunkEndIndex = minOf(chunkStartIndex + writebufferSize, totalDataSize)
                        gattCharacteristic.value = data.copyOfRange(chunkStartIndex, chunkEndIndex)
                        GizLog.logger.i("[$mac]writeCharacteristic to $chunkStartIndex: ${gattCharacteristic.value.toHexString()}")
                        isSuccess = bluetoothGatt.writeCharacteristic(gattCharacteristic)
                        var retryCount = 0
                        // A refused write is retried up to three more times, with a 100 ms pause
                        // after each retry call; if every attempt fails, the loop still moves on
                        // to the next chunk.
                        while (!isSuccess && retryCount < 3) {
                            isSuccess = bluetoothGatt.writeCharacteristic(gattCharacteristic)
                            retryCount++
                            delay(100)
                            GizLog.logger.i("[$mac]writeCharacteristic to $chunkStartIndex retry $retryCount result: $isSuccess")
                        }
                        GizLog.logger.i("send ble data res : $isSuccess")
                    }
                } else {
                    // 庆科模组需要根据MTU构造分包，每包头部增加一个字节SAR用于数据分包判断，该字节占用用户设定的字节长度
                    // SAR: 0x00 完整包，0x01 第一包，0x10 中间包，0x11 尾包，分包长度的最大值为 MTU-1
                    // One byte of every packet is the SAR header, so each packet carries at most
                    // MTU-1 payload bytes. With an MTU of 255, 254 bytes or fewer go as a single
                    // 0x00 packet. 600 bytes become 3 packets of 254, 254 and 92 bytes tagged
                    // 0x01, 0x10 and 0x11. 255 bytes become 0x01 followed directly by 0x11.
                    val maxDataSize = writebufferSize - 1 // MTU-1，减去SAR字节
                    val totalDataSize = data.size

                    if (totalDataSize <= maxDataSize) {
                        // 完整包：SAR = 0
                        val packetData = byteArrayOf(0x00) + data
                        gattCharacteristic.value = packetData
                        GizLog.logger.i("[$mac]QingKe write complete packet, size: ${packetData.size}, data: ${packetData.toHexString()}")
                        val isSuccess = bluetoothGatt.writeCharacteristic(gattCharacteristic)
                        GizLog.logger.i("[$mac]QingKe send complete packet result: $isSuccess")
                    } else {
                        // 分包处理：需要拆分成多个SAR包
                        val totalPackets = (totalDataSize + maxDataSize - 1) / maxDataSize
                        GizLog.logger.i("[$mac]QingKe fragment data, total size: $totalDataSize, maxDataSize: $maxDataSize, total packets: $totalPackets")

                        for (packetIndex in 0 until totalPackets) {
                            val startIndex = packetIndex * maxDataSize
                            val endIndex = minOf(startIndex + maxDataSize, totalDataSize)
                            val payloadData = data.copyOfRange(startIndex, endIndex)

                            // 确定SAR值
                            val sar = when {
                                packetIndex == 0 -> 0x01 // 第一包
                                packetIndex == totalPackets - 1 -> 0x11 // 最后一包
                                else -> 0x10 // 中间包
                            }

                            val packetData = byteArrayOf(sar.toByte()) + payloadData
                            gattCharacteristic.value = packetData
                            GizLog.logger.i("[$mac]QingKe write packet ${packetIndex + 1}/$totalPackets, SAR: 0x${
                                String.format(
                                    "%02X",
                                    sar
                                )
                            }, size: ${packetData.size}, payload: ${payloadData.toHexString()}, packet: ${packetData.toHexString()}")

                            // Same retry rule as the plain chunks: at most three more attempts,
                            // then the next packet is sent regardless of the result.
                            var isSuccess = bluetoothGatt.writeCharacteristic(gattCharacteristic)
                            var retryCount = 0
                            while (!isSuccess && retryCount < 3) {
                                isSuccess = bluetoothGatt.writeCharacteristic(gattCharacteristic)
                                retryCount++
                                delay(100)
                                GizLog.logger.i("[$mac]QingKe send packet ${packetIndex + 1}/$totalPackets retry $retryCount result: $isSuccess")
                            }
                            GizLog.logger.i("[$mac]QingKe send packet ${packetIndex + 1}/$totalPackets result: $isSuccess")

                            // 分包之间延迟 100ms
                            if (packetIndex < totalPackets - 1) {
                                // There is no pause after the last packet; the shared 100 ms pause
                                // at the end of the whole write follows instead.
                                delay(100)
                            }
                        }
                    }
                }

                // 写入结束后延迟 100ms
                delay(100)
            }
        }
        return null
    }


    /**
     * A profile not yet known counts as V2, so before onUpdateModuleProfile every version switch
     * in this class takes the base or V2 path.
     */
    private fun getDeviceVersion() = moduleProfileStream.value?.protocolVersion ?: GizProtocolVersionEnum.V2


    /**
     * 取消升级
     */
    override suspend fun cancelUpgrade(): Result<Unit> {
        // An upgrade in progress is failed with GIZ_SDK_OTA_CANCEL, and its timeout and wait jobs
        // are cancelled; the handler field itself is not cleared here.
        if (otaCompleteHandler != null) {
            otaCompleteHandler?.invoke(Result.failure(GizOTAException.GIZ_SDK_OTA_CANCEL))
            otaTimeoutJob?.cancel()
            otaWaitLockJob?.cancel()
        }
        when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> {
                // The OTA-complete command then goes to the module: V5 sends it over the
                // write-without-response characteristic, V2 sends it through writeData.
                val command = OTAComplateV5(CURRENT_BLUETOOTH_MTU).apply {
                    pack(snManageV5.snValue.toUInt())
                }
                writeV5Data(command, gattV5Characteristic)
            }

            GizProtocolVersionEnum.V2 -> {
                val data = OtaCompleteParser().apply { pack() }.packRawData
                writeData(data)
            }

            else -> {}
        }
        // Write errors are not inspected, so the cancel always reports success.
        return Result.success(Unit)
    }

    /**
     * 升级固件
     */
    override suspend fun startUpgrade(
        firmwareType: GizOTAFirmwareType,
        processHandler: (OTAProgressData) -> Unit
    ): Result<Unit> = suspendCoroutine { continuation ->
        if (otaCompleteHandler != null) {
            // A set otaCompleteHandler marks an upgrade as running, so a second start fails at
            // once.
            GizLog.logger.i("GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE")
            continuation.resume(Result.failure(GizOTAException.GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE))
        } else {
            val protocolVersion = getDeviceVersion()
            GizLog.logger.i("start ble Update: version $protocolVersion")
            when (protocolVersion) {
                // The version-specific routine runs on Main in moduleScope, and its result resumes
                // the suspended caller.
                GizProtocolVersionEnum.V5 -> moduleScope.launch(Dispatchers.Main) {
                    continuation.resume(startUpgradeV5(firmwareType, processHandler))
                }

                GizProtocolVersionEnum.V2 -> moduleScope.launch(Dispatchers.Main) {
                    continuation.resume(startUpgradeV2(firmwareType, processHandler))
                }

                else -> {}
            }
        }
    }

    /**
     * 处理 onCharacteristicChanged 来的数据
     */
    override fun onReceiveData(value: ByteArray) {
        GizLog.logger.i("onReceiveData: ${value.toHexString()}")
        // Bytes that arrive before any profile is stored are dropped.
        moduleProfileStream.value?.let { profile ->
            if (profile.protocolVersion == GizProtocolVersionEnum.V5) {
                // A V5 frame may span several notifications. tmpRawDataV5 accumulates until it
                // reports isDone, then a non-empty result is emitted and the buffer is cleaned for
                // the next frame.
                tmpRawDataV5.push(value)
                if (tmpRawDataV5.isDone) {
                    tmpRawDataV5.rawData
                        .takeIf { it.isNotEmpty() }
                        ?.let { receiveDataStreamV5.tryEmit(it) }
                    tmpRawDataV5.clean()
                }
            } else if (GizConfiguration.isQingKeProduct(associatedDevice.productKey)) {
                // SAR-framed products reassemble their fragments here and emit into the base
                // receiveDataStream.
                handleQingKeSarPacket(value)
            } else {
                super.onReceiveData(value)
            }
        }

    }

    /**
     * 处理庆科 SAR 分包数据
     */
    private fun handleQingKeSarPacket(packet: ByteArray) {
        val mac = associatedDevice.mac
        if (packet.isEmpty()) {
            GizLog.logger.w("[$mac]QingKe received empty packet, ignoring")
            return
        }

        // The first byte is the SAR tag, read unsigned; the rest is payload, which is empty for a
        // one-byte packet.
        val sar = packet[0].toInt() and 0xFF
        val payload = if (packet.size > 1) {
            packet.copyOfRange(1, packet.size)
        } else {
            byteArrayOf()
        }

        GizLog.logger.i("[$mac]QingKe received packet, SAR: 0x${String.format("%02X", sar)}, payload size: ${payload.size}")

        when (sar) {
            0x00 -> {
                // 完整包
                GizLog.logger.i("[$mac]QingKe received complete packet, size: ${payload.size}")
                // A complete packet also discards any unfinished fragment sequence.
                qingKeSarBuffer = byteArrayOf()
                // 将payload交给基类数据流处理
                receiveDataStream.tryEmit(payload)
            }

            0x01 -> {
                // 第一分包
                GizLog.logger.i("[$mac]QingKe received first fragment, payload size: ${payload.size}")
                // A new first fragment replaces whatever was buffered. A first fragment with no
                // payload leaves the buffer empty, so a middle fragment that follows it is
                // discarded.
                qingKeSarBuffer = payload
            }

            0x10 -> {
                // 中间包
                if (qingKeSarBuffer.isEmpty()) {
                    GizLog.logger.w("[$mac]QingKe received middle fragment without first fragment, resetting")
                    qingKeSarBuffer = byteArrayOf()
                    return
                }
                GizLog.logger.i("[$mac]QingKe received middle fragment, payload size: ${payload.size}, total buffer: ${qingKeSarBuffer.size}")
                // Example: 0x01 [A B], then 0x10 [C], builds [A B C] here; a tail 0x11 [D] then
                // emits [A B C D].
                qingKeSarBuffer += payload
            }

            0x11 -> {
                // 尾包
                if (qingKeSarBuffer.isEmpty()) {
                    GizLog.logger.w("[$mac]QingKe received last fragment without previous fragments, treating as complete packet")
                    // With nothing buffered, a tail alone is emitted as it stands.
                    receiveDataStream.tryEmit(payload)
                    return
                }
                GizLog.logger.i("[$mac]QingKe received last fragment, payload size: ${payload.size}, total size: ${qingKeSarBuffer.size + payload.size}")
                val completeData = qingKeSarBuffer + payload
                receiveDataStream.tryEmit(completeData)
                // Cleared after emitting so that the next sequence starts empty.
                qingKeSarBuffer = byteArrayOf()
            }

            else -> {
                GizLog.logger.w("[$mac]QingKe received unknown SAR value: 0x${String.format("%02X", sar)}, resetting buffer")
                qingKeSarBuffer = byteArrayOf()
            }
        }
    }

    override fun subscribeDp(): Flow<JsonObject> {
        return when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> {
                // Keeps frames recognised as dp commands whose command is DEVICE_REPORT or
                // DEVICE_REPLY and whose business command is 0x14, 0x13, 0x03 or 0x04. It decodes
                // them with the product config and runs the upstream work on Dispatchers.Default.
                // retry() with no arguments resubscribes after any exception, such as a frame that
                // fails to parse, so one bad frame does not end the flow.
                receiveCommandStreamV5()
                    .filter { it.commandOf().isDeviceCommandForDp() }
                    .filterDeviceCommandV5(DeviceCommandConstantV5.DEVICE_REPORT.commandCode, DeviceCommandConstantV5.DEVICE_REPLY.commandCode)
                    .filterDeviceBusinessCommandV5(0x14, 0x13, 0x03, 0x04)
                    .mapToV5DataPoint()
                    .flowOn(Dispatchers.Default)
                    .retry()

            }

            else -> super.subscribeDp()
        }
    }

    /**
     * autoConnect true lets the platform connect whenever the device becomes available instead of
     * failing fast, and TRANSPORT_LE forces an LE link. Needs applicationContext and
     * bluetoothDevice from the first onUpdateModuleProfile.
     */
    internal fun connectGatt(): BluetoothGatt =
        bluetoothDevice.connectGatt(
            applicationContext, true, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE
        )

    /**
     * 注销时断开并清理 gatt
     */
    override fun deregister() {
        // Launches in a new scope on Main, not in moduleScope, and returns before the disconnect
        // finishes.
        CoroutineScope(Dispatchers.Main).launch {
            GizLog.logger.i("ble deregister. clean gatt.")
            _disConnect()
        }
    }

    /**
     * 将 V5 数据解析为数据点
     */
    internal fun Flow<ByteArray>.mapToV5DataPoint(): Flow<JsonObject> = map {
        // The config text is read for each frame, so a config set after subscribing is picked up;
        // a missing config throws, and subscribeDp's retry absorbs it.
        val dataPointConfigString = associatedDevice.get(DeviceAttribute.DataPointConfigText) as String?
        DataPointParserV5(CURRENT_BLUETOOTH_MTU).parse(it, dataPointConfigString!!).dataPoint
    }

    /**
     * 按指令过滤 V5 数据
     */
    internal fun Flow<ByteArray>.filterDeviceCommandV5(vararg commands: Int): Flow<ByteArray> = filter {
        // A frame passes only if commandOf() is one of the given codes; an empty list passes
        // nothing.
        it.commandOf() in commands
    }

    /**
     * 按业务指令过滤 V5 数据
     */
    internal fun Flow<ByteArray>.filterDeviceBusinessCommandV5(vararg commands: Int): Flow<ByteArray> = filter {
        // Same rule as filterDeviceCommandV5, applied to businessCommandOf().
        it.businessCommandOf() in commands
    }

    /**
     * 按 sn 过滤 V5 数据
     */
    internal fun Flow<ByteArray>.filterDeviceCommandSnV5(vararg sns: Int): Flow<ByteArray> = filter {
        // Same rule, applied to snOf().
        it.snOf() in sns
    }

    /**
     * 按响应类型解析 V5 数据
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> decodeResponseCommandV5(dataToDecode: ByteArray, responseCommandType: Type): Result<T> {
        // Dispatch compares the Type against each parser class, and each branch parses with a
        // fresh parser sized by the current MTU. Exceptions thrown by parse propagate to the
        // caller, and an unlisted type yields a failure.
        return when (responseCommandType) {
            LoginParserV5::class.java -> {
                val data = LoginParserV5(CURRENT_BLUETOOTH_MTU).parse(dataToDecode)
                Result.success(data as T)
            }

            GetDeviceInfoV5::class.java -> {
                val data = GetDeviceInfoV5(CURRENT_BLUETOOTH_MTU).parse(dataToDecode)
                Result.success(data as T)
            }

            DataPointParserV5::class.java -> {
                // The data point parser needs the product config text, which is read at decode
                // time.
                val dataPointConfigString = associatedDevice.get(DeviceAttribute.DataPointConfigText) as String?
                val data = DataPointParserV5(CURRENT_BLUETOOTH_MTU).parse(dataToDecode, dataPointConfigString!!)
                Result.success(data as T)
            }

            CheckDeviceOtaStateV5::class.java -> {
                val data = CheckDeviceOtaStateV5(CURRENT_BLUETOOTH_MTU).parse(dataToDecode)
                Result.success(data as T)
            }

            BleResetParserV5::class.java -> {
                val data = BleResetParserV5(CURRENT_BLUETOOTH_MTU).parse(dataToDecode)
                Result.success(data as T)
            }

            OTAComplateV5::class.java -> {
                val data = OTAComplateV5(CURRENT_BLUETOOTH_MTU).parse(dataToDecode)
                Result.success(data as T)
            }

            OTADataV5::class.java -> {
                val data = OTADataV5(CURRENT_BLUETOOTH_MTU).parse(dataToDecode)
                Result.success(data as T)
            }

            else -> Result.failure(Throwable("Decoding failed"))
        }
    }

    /**
     * 将 V5 数据映射为指定的响应类型
     */
    internal fun <T : BaseParserV5> Flow<ByteArray>.mapToDeviceResponseCommandV5(classOfT: Class<T>): Flow<Result<T>> =
        map {
            // Each frame maps to its own Result, so an unlisted type puts failures into the flow
            // instead of ending it.
            decodeResponseCommandV5<T>(it, classOfT)
        }

    private fun runSubscribeDeviceResetCmd() {
        // Called once, from the first onUpdateModuleProfile, so the version then stored in the
        // profile decides which subscriptions run for the handler's lifetime.
        when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> {
                subscribeDeviceResetCmdV5()
                subscribeDeviceConfigResV5()
            }
            GizProtocolVersionEnum.V2 -> subscribeDeviceResetCmdV2()
            else -> {}
        }
    }

    private fun subscribeDeviceResetCmdV2() {
        // RESET_RES commands go to BleResetCmdCollector for this handler; the collection runs on
        // Main for as long as moduleScope lives.
        moduleScope.launch(Dispatchers.Main) {
            receiveCommandStream()
                .filterDeviceCommand(DeviceCommandConstant.RESET_RES.commandCode)
                .collect(BleResetCmdCollector(this@GizBleDeviceHandler))
        }
        // SET_RESET_RES replies are only logged.
        moduleScope.launch(Dispatchers.Main) {
            receiveCommandStream()
                .filterDeviceCommand(DeviceCommandConstant.SET_RESET_RES.commandCode)
                .collect {
                    GizLog.logger.i("receive set reset response")
                }
        }
    }

    /**
     * Fixed GATT layout per protocol. V2 uses one service with one characteristic for writes and
     * notifications. V5 has one service with separate write-without-response, write, read,
     * indicate and notify characteristics. The SAR path has a write and notify pair under its own
     * service.
     */
    companion object {
        /**
         * 蓝牙连接有效性阈值 6 秒
         */
        const val BLUETOOTH_LIVE_THRESHOLD_IN_MILLIS = 6 * 1000L

        /**
         * 蓝牙最大 MTU
         */
        const val BLUETOOTH_MTU = 0x205

        /**
         * GATT_ERROR (133): not in the public SDK API of BluetoothGatt
         */
        internal const val GATT_ERROR = 133

        /**
         * 蓝牙协议2.0的服务ID
         */
        internal val GATT_V2_SERVICE_UUID: UUID = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb")

        /**
         * 蓝牙协议2.0的特征值ID
         */
        internal val GATT_V2_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000abf7-0000-1000-8000-00805f9b34fb")

        /**
         * 通知描述符
         */
        internal val GATT_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * 蓝牙协议5.0 服务ID
         */
        internal val GATT_V5_SERVICE_UUID: UUID = UUID.fromString("0000abd0-0000-1000-8000-00805f9b34fb")

        /**
         * 蓝牙协议5.0 写入（无响应）
         */
        internal val GATT_V5_CHARACTERISTIC_FOR_WRITE_NO_RESPONSE_UUID =
            UUID.fromString("0000abd7-0000-1000-8000-00805f9b34fb")

        /**
         * 蓝牙协议5.0 读取
         */
        internal val GATT_V5_CHARACTERISTIC_READ_UUID = UUID.fromString("0000abd4-0000-1000-8000-00805f9b34fb")

        /**
         * 蓝牙协议5.0 写入
         */
        internal val GATT_V5_CHARACTERISTIC_FOR_WRITE_UUID = UUID.fromString("0000abd5-0000-1000-8000-00805f9b34fb")

        /**
         * 蓝牙协议5.0 indicate
         */
        internal val GATT_V5_CHARACTERISTIC_FOR_INDICATE_UUID = UUID.fromString("0000abd6-0000-1000-8000-00805f9b34fb")

        /**
         * 蓝牙协议5.0 notify
         */
        internal val GATT_V5_CHARACTERISTIC_FOR_NOTIFY_UUID = UUID.fromString("0000abd8-0000-1000-8000-00805f9b34fb")

        /**
         * 庆科的SAR协议
         */
        internal val GATT_QINGKE_SERVICE_UUID: UUID = UUID.fromString("00000922-0000-1000-8000-00805f9b34fb")
        /**
         * Write and notify characteristics looked up under the SAR service UUID above in
         * onServicesDiscovered.
         */
        internal val GATT_QINGKE_CHARACTERISTIC_FOR_WRITE_UUID = UUID.fromString("0000aab1-0000-1000-8000-00805f9b34fb")
        internal val GATT_QINGKE_CHARACTERISTIC_FOR_NOTIFY_UUID: UUID =
            UUID.fromString("0000aab2-0000-1000-8000-00805f9b34fb")
    }
}
