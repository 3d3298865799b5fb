/*
 * Scans for BLE modules, parses their advertisement records, registers each device that carries
 * both a product key and a mac, and publishes the discovered devices as a StateFlow. initialize
 * registers activity lifecycle callbacks and an adapter state receiver, then obtains the adapter;
 * startScan and stopScan switch the LE scanner, with isScanDeviceEnabled as the shared flag under
 * the object's own lock. Each scan result goes through parseBroadcastData, which walks the AD
 * structures and routes manufacturer data by company id to one of three parsers that fill a
 * BroadcastParseResult. The lifecycle callbacks stop scanning when the app goes to the background
 * and restart it 200 ms after a resume, and the receiver restarts it when the adapter turns on.
 */
package com.gizwits.smart.sdk.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.os.Bundle
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceManager
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.common.AuthenticationMethodEnum
import com.gizwits.smart.sdk.common.BlueToothType
import com.gizwits.smart.sdk.common.BlueToothVersion
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizBleModuleProfile
import com.gizwits.smart.sdk.common.GizProtocolVersionEnum
import com.gizwits.smart.sdk.core.module.GizBaseHandler
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Lint permission warnings are silenced for the whole object; the only runtime permission check is
 * the one in _startScan.
 */
@SuppressLint("MissingPermission")
object GizBluetoothModuleFactory : GizBaseHandler() {

    /**
     * Assigned only in initialize, and only when the system has an adapter; startScan tests
     * isInitialized before using it.
     */
    private lateinit var bluetoothAdapter: BluetoothAdapter // 手机蓝牙

    // 是否需要重新启动扫描
    internal var needRestartScan = false

    // 是否已启动扫描
    private var isScanDeviceEnabled = false

    // 扫描蓝牙设备所需的权限
    private val scanBleDevicePermissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )
        else listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

    /**
     * Filled by initScanFilters, which appends on each call, so calling it twice would duplicate
     * every entry.
     */
    private var scanFilters = arrayListOf<ScanFilter>() // 扫描设备过滤器
    /**
     * Balanced mode settings passed to every startScan request on the LE scanner.
     */
    private var scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build() // 扫描设置
    /**
     * Distinct discovered devices in first-seen order; after each add a copy is pushed to
     * bluetoothDeviceListStream, so collectors never hold this mutable list.
     */
    private val bluetoothDeviceList = mutableListOf<GizDevice>()
    /**
     * Starts empty and is reset to empty by deregister.
     */
    private val bluetoothDeviceListStream = MutableStateFlow(emptyList<GizDevice>())

    private val appLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        // Started and resumed both increment, paused and stopped both decrement, so one activity
        // goes 0 to 1 to 2 on start and resume and back 2 to 1 to 0 on pause and stop; only a stop
        // can bring it to 0.
        private var foregroundStateCount = 0

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {
            foregroundStateCount++
        }

        override fun onActivityResumed(activity: Activity) {
            foregroundStateCount++
            if (needRestartScan) {
                // The restart runs on GlobalScope outside the callback; startScan is synchronized,
                // so it cannot interleave with a stopScan from a stop callback.
                GlobalScope.launch {
                    // 延迟启动
                    delay(200)
                    GizLog.logger.i("app resumed, restart ble scan")
                    // 应用返回前台，恢复扫描
                    startScan()
                    // Cleared after startScan returns whether or not a scan actually started, so
                    // each trip to the background triggers at most this one restart attempt.
                    needRestartScan = false
                }
            }
        }

        override fun onActivityPaused(activity: Activity) {
            foregroundStateCount--
        }

        override fun onActivityStopped(activity: Activity) {
            foregroundStateCount--
            // The last stop, not a pause, leaves the count at 0: the app went to the background.
            if (foregroundStateCount <= 0) {
                // 标记回到前台是需要重新扫描
                if (isScanDeviceEnabled) needRestartScan = true
                // 应用切换到后台，停止扫描
                stopScan()
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}

        // 添加检查应用是否在前台的方法
        fun isAppInForeground(): Boolean {
            // True while at least one activity is started, by the counting rule above.
            return foregroundStateCount > 0
        }
    }

    /**
     * Registered in initialize for ACTION_STATE_CHANGED only, so the outer when sees no other
     * action.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    //获取系统发送来的蓝牙的几种状态
                    when (intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, 0
                    ) to intent.getIntExtra(
                        BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                        0
                    )) {
                        // Matches only the pair new state ON with previous state TURNING_ON; a
                        // missing extra defaults to 0 and matches neither constant.
                        BluetoothAdapter.STATE_ON to BluetoothAdapter.STATE_TURNING_ON -> {
                            // Locks the object itself, the same monitor that @Synchronized
                            // startScan and stopScan hold; if startScan ran while the adapter was
                            // off it left the flag true, and this is where that deferred scan
                            // begins.
                            synchronized(GizBluetoothModuleFactory) {
                                // 蓝牙已开启，重启扫描
                                if (isScanDeviceEnabled) _startScan()
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Of these AD types only manufacturer data (0xFF) is acted on in parseBroadcastData.
     */
    private const val AD_TYPE_COMPLETE_LOCAL_NAME = 0x09
    private const val AD_TYPE_TX_POWER_LEVEL = 0x0A
    private const val AD_TYPE_MANUFACTURER_DATA = 0xFF

    /**
     * Compared with the first two manufacturer bytes read big-endian; both byte orders of the same
     * pair route to parseQingKeProtocol.
     */
    private const val COMPANY_ID_QINGKE_LITTLE_ENDIAN = 0x0922
    private const val COMPANY_ID_QINGKE_BIG_ENDIAN = 0x2209
    private const val COMPANY_ID_GIZWITS_NEW_PROTOCOL = 0x3D00

    /**
     * parseGizwitsOldProtocol picks a branch by exact field length; any other length leaves the
     * result unchanged.
     */
    private const val FIELD_SIZE_MAC_STANDARD = 6
    private const val FIELD_SIZE_MAC_WITH_PREFIX = 7
    private const val FIELD_SIZE_PRODUCT_KEY_ONLY = 16
    private const val FIELD_SIZE_PRODUCT_KEY_WITH_STATE = 19
    /**
     * The only state length parseProductKeyWithState accepts.
     */
    private const val DEVICE_STATE_SIZE = 1

    private val bluetoothScanCallback =
        object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // 蓝牙设备返回结果，解析蓝牙广播

                // 获取广播数据
                val broadcastData: ByteArray = result.scanRecord?.bytes ?: return
                // parseBroadcastData returns non-null only with productKey and mac both set, so
                // the !! below cannot fail.
                val broadcastInfo = parseBroadcastData(broadcastData) ?: return
                GizDeviceManager.registerDevice(
                    broadcastInfo.productKey!!,
                    broadcastInfo.mac!!,
                    true,
                ).apply {
                    // A null from registerDevice ends handling of this result.
                    if (this != null) {
                        // 获取模组管理类的实现类
                        if (this.get(DeviceAttribute.BleCapacity) == null) {
                            // The second check inside the lock keeps two concurrent results for
                            // the same device from creating two GizBleDeviceHandler instances;
                            // every result, new or repeat, then replaces the handler's profile.
                            synchronized(DeviceAttribute.BleCapacity) {
                                if (this.get(DeviceAttribute.BleCapacity) == null) {
                                    set(DeviceAttribute.BleCapacity, GizBleDeviceHandler(this))
                                }
                            }
                        }
                        (this.get(DeviceAttribute.BleCapacity) as GizBleDeviceHandler).onUpdateModuleProfile(
                            GizBleModuleProfile(
                                applicationContext, result,
                                broadcastInfo.gizProtocolVersionEnum,
                                broadcastInfo.requiresAuthentication,
                                broadcastInfo.authenticationMethod,
                                broadcastInfo.configured,
                                broadcastInfo.blueToothType,
                                broadcastInfo.blueToothVersion,
                                broadcastInfo.supportsOTA,
                                broadcastInfo.supportFuzzyConfig
                            )
                        )
                        // 扩散蓝牙设备扫描结果
                        this.also { device ->
                            if (device !in bluetoothDeviceList) {
                                // Membership uses GizDevice equality; a device already listed gets
                                // its profile refreshed but the list is not republished.
                                bluetoothDeviceList.add(device)
                                // A copy one element longer always differs from the current value,
                                // so StateFlow emits it.
                                bluetoothDeviceListStream.value = bluetoothDeviceList.toList()
                            }
                        }
                    }
                }
            }

        }

    /**
     * Starts the scanner without checking the flag or adapter state; callers reach it only with
     * the adapter enabled or just turned on.
     */
    private fun _startScan() {
        // On Android 12 and later BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required, earlier both
        // location permissions; every one listed must be granted.
        if (scanBleDevicePermissions.all {
                ContextCompat.checkSelfPermission(
                    applicationContext, it
                ) == PERMISSION_GRANTED
            }) {
            // 开始扫描蓝牙
            GizLog.logger.w("start ble scan")
            bluetoothAdapter.bluetoothLeScanner.startScan(
                null, scanSettings, bluetoothScanCallback
            )
            // Set only after the start request; with missing permissions the flag keeps its old
            // value, so a later startScan from the not-scanning state tries again.
            isScanDeviceEnabled = true
        } else {
            GizLog.logger.w("ble permissions not granted")
        }
    }

    /**
     * If the device has no adapter, this returns before the receiver and filters are set up, and
     * bluetoothAdapter stays uninitialised, so startScan starts nothing.
     */
    override fun initialize() {
        (applicationContext as Application).registerActivityLifecycleCallbacks(
            appLifecycleCallbacks
        )

        // 初始化蓝牙管理类
        val bluetoothManager = applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // 初始化蓝牙适配器
        bluetoothAdapter = bluetoothManager.adapter ?: return

        // 注册蓝牙广播
        val broadcastReceiverFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Android 13 and later require an export flag for receivers registered at runtime; older
        // versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) applicationContext.registerReceiver(
            broadcastReceiver, broadcastReceiverFilter, Context.RECEIVER_EXPORTED
        )
        else applicationContext.registerReceiver(
            broadcastReceiver,
            broadcastReceiverFilter
        )
        // 设置扫描设备过滤
        initScanFilters()
    }

    /**
     * UUIDs use the Bluetooth base form; each 16-bit value is listed together with its
     * byte-swapped form, for example abf8 with f8ab.
     */
    private fun initScanFilters() {
        // 机智云模组的服务id
        val gizwitsIds = listOf(
            "0000abf8-0000-1000-8000-00805f9b34fb", "0000f8ab-0000-1000-8000-00805f9b34fb",
            "0000abf0-0000-1000-8000-00805f9b34fb", "0000f0ab-0000-1000-8000-00805f9b34fb",
            "0000abd0-0000-1000-8000-00805f9b34fb", "0000d0ab-0000-1000-8000-00805f9b34fb"
        )
        // 青柯模组的扫描id
        val qingKeIds = listOf(
            "00000922-0000-1000-8000-00805f9b34fb", "00002209-0000-1000-8000-00805f9b34fb"
        )
        // 添加扫描过滤
        for (uid in gizwitsIds) {
            scanFilters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uid)).build())
        }
        for (uid in qingKeIds) {
            scanFilters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uid)).build())
        }
    }

    /**
     * 判断是否匹配产品key
     */
    private fun isMatchProductKey(pk: String): Boolean {
        // Case-insensitive match after right-padding both keys to 32 characters with '0', so
        // "ab12" matches a configured "ab12" followed by 28 zeros; longer keys are compared
        // unpadded.
        return GizSDKManager.configuration.productInfos.any { productInfo ->
            val productKey = productInfo.productKey.lowercase()
            productKey.padEnd(32, '0') == pk.lowercase().padEnd(32, '0')
        }

    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun parseProductKey(fieldData: ByteArray): String {
        // Hex is tried first, then the ASCII reading of the same bytes; if neither matches a
        // configured product the hex form is returned, so a key is always produced.
        val productKeyHex = fieldData.toHexString()
        if (isMatchProductKey(productKeyHex)) return productKeyHex
        val productKeyAscii = String(fieldData, Charsets.US_ASCII).trim()
        if (isMatchProductKey(productKeyAscii)) return productKeyAscii
        return productKeyHex
    }

    /**
     * 广播数据
     */
    private data class BroadcastParseResult(
        // 产品key
        var productKey: String? = null,
        var mac: String? = null,
        var configured: Boolean = true,
        // 蓝牙类型
        var blueToothType: BlueToothType = BlueToothType.GATT,
        // 蓝牙版本
        var blueToothVersion: BlueToothVersion = BlueToothVersion.BLE42,
        // 机智云协议版本
        var gizProtocolVersionEnum: GizProtocolVersionEnum = GizProtocolVersionEnum.V2,
        // 身份验证方式
        var authenticationMethod: AuthenticationMethodEnum = AuthenticationMethodEnum.ONE_PRODUCT_KEY,
        // 是否需要身份验证
        var requiresAuthentication: Boolean = true,
        // 是否支持OTA升级
        var supportsOTA: Boolean = false,
        // 是否支持模糊配网
        var supportFuzzyConfig: Boolean = false
    )

    /**
     * fieldData starts at the company id, with the length and AD type bytes already stripped by
     * parseBroadcastData.
     */
    private fun parseManufacturerData(fieldData: ByteArray, result: BroadcastParseResult) {
        if (fieldData.size < 2) return

        /**
         * Big-endian read: bytes 0x22, 0x09 give 0x2209; the id bytes stay in fieldData, so the
         * protocol parsers index from 2.
         */
        val companyId = (fieldData[0].toUByte().toInt() shl 8) or fieldData[1].toUByte().toInt()

        when (companyId) {
            COMPANY_ID_QINGKE_LITTLE_ENDIAN, COMPANY_ID_QINGKE_BIG_ENDIAN -> {
                parseQingKeProtocol(fieldData, result)
            }

            COMPANY_ID_GIZWITS_NEW_PROTOCOL -> {
                parseGizwitsNewProtocol(fieldData, result)

            }

            else -> {
                // Any other id, including old-format data with no id, is handed over whole and
                // interpreted by its length.
                parseGizwitsOldProtocol(fieldData, result)
            }
        }
    }

    /**
     * 解析青柯自定义广播
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun parseQingKeProtocol(fieldData: ByteArray, result: BroadcastParseResult) {
        // Layout: [2] function mask, [3..8] mac, [9..14] product key bytes. Mask 0x05 gives
        // blueToothVersion fromInt(1) and, with bit 2 set, configured false.
        if (fieldData.size < 15) return
        // 功能掩码
        val functionMask = fieldData[2].toUByte().toInt()
        // 蓝牙协议版本
        result.blueToothVersion = BlueToothVersion.fromInt(functionMask and 0x03)
        // 是否已经配网
        result.configured = ((functionMask and 0x04) shr 2) == 0x00
        // 模组mac
        result.mac = fieldData.copyOfRange(3, 9).toHexString()

        // 产品key
        result.productKey = parseProductKey(fieldData.copyOfRange(9, 15))
        // Fixed for this protocol regardless of the mask.
        result.requiresAuthentication = false
        result.supportFuzzyConfig = false
    }

    /**
     * 机智云新版本协议广播解析
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun parseGizwitsNewProtocol(fieldData: ByteArray, result: BroadcastParseResult) {
        // Layout: [2] version low nibble, type high nibble; [3] mask with bits 0-2 BLE version, 3
        // OTA, 4 authentication required, 5 method, 6 configured; [4..7] short key; [8..13] mac.
        // Byte 0x13 gives version 3, type 1. Unlike parseQingKeProtocol, a set configured bit here
        // means configured.
        if (fieldData.size < 14) return
        // 协议版本
        val versionAndType = fieldData[2].toUByte().toInt()
        val version = versionAndType and 0x0F
        result.gizProtocolVersionEnum = GizProtocolVersionEnum.fromInt(version)
        // 蓝牙类型
        val bleType = (versionAndType and 0xF0) shr 4
        result.blueToothType = BlueToothType.fromInt(bleType)

        // 功能掩码
        val functionMask = fieldData[3].toUByte().toInt()
        // 蓝牙协议版本
        result.blueToothVersion = BlueToothVersion.fromInt(functionMask and 0x07)
        // 是否已经配网
        result.configured = ((functionMask and 0x40) shr 6) != 0x00
        // 身份验证
        result.requiresAuthentication = ((functionMask and 0x10) shr 4) != 0x00
        // 身份验证方式
        result.authenticationMethod =
            AuthenticationMethodEnum.fromInt((functionMask and 0x20) shr 5)
        // ota升级
        result.supportsOTA = ((functionMask and 0x08) shr 3) != 0x00
        // 缩短产品key
        val shotPk = fieldData.copyOfRange(4, 8).toHexString()
        // Four bytes give eight hex characters; if no configured product matches, productKey stays
        // null and, unless another field supplies one, parseBroadcastData drops the broadcast.
        val product = GizSDKManager.configuration.getProductWithShotProductKey(shotPk)
        // 获取产品key
        result.productKey = product?.productKey
        // mac地址
        result.mac = fieldData.copyOfRange(8, 14).toHexString()
    }

    /**
     * 机智云老版本协议广播解析
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun parseGizwitsOldProtocol(fieldData: ByteArray, result: BroadcastParseResult) {
        // Results accumulate across AD structures, so a device in this format needs separate
        // fields, for example a 6-byte mac and a 16-byte key, to be accepted.
        when (fieldData.size) {
            FIELD_SIZE_MAC_STANDARD -> {
                result.mac = fieldData.toHexString()
            }

            FIELD_SIZE_MAC_WITH_PREFIX -> {
                // The first of the seven bytes is skipped; the remaining six are the mac.
                result.mac = fieldData.copyOfRange(1, fieldData.size).toHexString()
            }

            FIELD_SIZE_PRODUCT_KEY_ONLY -> {
                result.productKey = parseProductKey(fieldData)
                result.configured = false
            }

            FIELD_SIZE_PRODUCT_KEY_WITH_STATE -> {
                parseProductKeyWithState(fieldData, result)
            }
        }
    }

    /**
     * 解析设备状态和产品key
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun parseProductKeyWithState(fieldData: ByteArray, result: BroadcastParseResult) {
        // Layout: [0] key length n, [1..n] key, [n+1] state length, [n+2] state, so at least n+3
        // bytes; with n = 16 in a 19-byte field the state is byte 18.
        val productKeySize = fieldData[0].toUByte().toInt()
        if (productKeySize > 0 && fieldData.size >= productKeySize + 3) {
            val pkBytes = fieldData.copyOfRange(1, 1 + productKeySize)
            result.productKey = parseProductKey(pkBytes)

            val deviceStateSize = fieldData[productKeySize + 1].toUByte().toInt()
            if (deviceStateSize == DEVICE_STATE_SIZE && fieldData.size >= productKeySize + 2 + deviceStateSize) {
                val deviceStateBytes = fieldData.copyOfRange(
                    productKeySize + 2, productKeySize + 2 + deviceStateSize
                )

                // One byte yields 0..255; bit 0 clear means configured, bit 1 clear means
                // authentication is required, bit 2 set means fuzzy config. 0x04 gives configured,
                // authentication required and fuzzy config supported.
                val deviceState = deviceStateBytes.toHexString().toInt(16)
                // 是否已配网
                result.configured = (deviceState and 0x01) == 0x00
                // 需要进行身份验证
                result.requiresAuthentication = ((deviceState shr 1) and 0x01) == 0x00
                // 是否支持模糊配网
                result.supportFuzzyConfig = ((deviceState shr 2) and 0x01) == 0x01
            }
        }
    }

    /**
     * 解析ble广播数据
     */
    private fun parseBroadcastData(broadcastData: ByteArray): BroadcastParseResult? {
        // Shared by every field in the record, so a later field overwrites values set by an
        // earlier one; fields no parser sets keep the defaults.
        val result = BroadcastParseResult()
        // Each pass slices the head off this copy, leaving broadcastData untouched.
        var remainingData = broadcastData.copyOf()

        try {
            while (remainingData.isNotEmpty()) {
                val fieldSize = remainingData[0].toUByte().toInt()
                // Stops on a length byte pointing past the end or a lone trailing byte, so zero
                // padding ends the walk.
                if (fieldSize > remainingData.size - 1 || remainingData.size == 1) break

                val fieldType = remainingData[1].toUByte().toInt()
                when (fieldType) {
                    AD_TYPE_MANUFACTURER_DATA -> {
                        // Takes fieldSize - 1 bytes after the type; a zero length with type 0xFF
                        // makes this range invalid and the exception path returns null.
                        val fieldData = remainingData.copyOfRange(2, fieldSize + 1)
                        parseManufacturerData(fieldData, result)
                    }
                }
                // Skips the length byte plus fieldSize bytes; for 02 01 06 the next field starts
                // at index 3.
                remainingData = remainingData.copyOfRange(fieldSize + 1, remainingData.size)
            }
        } catch (e: Exception) {
            // Any exception discards the whole broadcast, including fields parsed before it.
            GizLog.logger.e("Parse broadcast error: ${e.message}")
            return null
        }

        return if (result.productKey != null && result.mac != null) {
            result
        } else {
            null
        }
    }

    @Synchronized
    internal fun startScan() {
        // A no-op when already enabled or when initialize found no adapter.
        if (isScanDeviceEnabled || !::bluetoothAdapter.isInitialized) return
        // With the adapter off, nothing starts but the flag is set, so the state receiver starts
        // the scan once it is on.
        if (bluetoothAdapter.isEnabled) {
            _startScan()
        } else {
            // With the adapter off the flag is set so the state receiver starts the scan once the
            // adapter is on.
            isScanDeviceEnabled = true
        }
    }

    @Synchronized
    internal fun stopScan() {
        // When the adapter is off the scanner call is skipped and only the flag is cleared.
        if (!isScanDeviceEnabled) return
        if (bluetoothAdapter.isEnabled) {
            // Stops the scan started with this same callback instance.
            bluetoothAdapter.bluetoothLeScanner.stopScan(bluetoothScanCallback)
        }
        isScanDeviceEnabled = false
    }

    // 获取蓝牙设备列表的流
    internal fun bluetoothDeviceListStream(): StateFlow<List<GizDevice>> = bluetoothDeviceListStream.asStateFlow()

    /**
     * Clears only the device list; scanning, the lifecycle callbacks and the receiver stay as they
     * are.
     */
    override fun deregister() {
        bluetoothDeviceList.clear()
        // Pushes an empty snapshot so collectors drop the old devices.
        bluetoothDeviceListStream.value = bluetoothDeviceList.toList()
    }

}
