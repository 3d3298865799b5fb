/*
 * Runs a Bluetooth LE scan, turns each advertisement into a product key, MAC and module profile,
 * registers the matching device and publishes the updated device list as a StateFlow. initialize
 * must run first: it stores the adapter, registers the lifecycle callbacks and the Bluetooth state
 * receiver, and fills the scan filters. startScan and stopScan change isScanDeviceEnabled under
 * the object's monitor, and the state receiver and onScanFailed take that same monitor. Pausing
 * any activity stops the scan and resuming restarts it. Scan failures go to the log, to Sentry and
 * to a shared error flow.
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
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceManager
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.common.AuthenticationMethodEnum
import com.gizwits.smart.sdk.common.BlueToothType
import com.gizwits.smart.sdk.common.BlueToothVersion
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizBleModuleProfile
import com.gizwits.smart.sdk.common.GizBleModuleVariant
import com.gizwits.smart.sdk.common.GizProtocolVersionEnum
import com.gizwits.smart.sdk.core.module.GizBaseHandler
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Gizwits <br></br>
 * Description: sdk bluetooth module.
 * <br></br>
 */
@SuppressLint("MissingPermission")
object GizBluetoothModuleFactory : GizBaseHandler() {

    /**
     * Assigned only in initialize, and only when the system has an adapter; startScan checks
     * isInitialized before touching it.
     */
    private lateinit var bluetoothAdapter: BluetoothAdapter

    /**
     * Set when scanning was stopped in the background, so it is restarted on resume
     */
    @JvmField
    internal var needRestartScan: Boolean = false
    /**
     * True while a scan runs, and also when startScan was called with the adapter off. The state
     * receiver reads it to start the scan once the adapter is on.
     */
    private var isScanDeviceEnabled: Boolean = false

    /**
     * With no replay and one extra slot that drops the oldest value, tryEmit never suspends or
     * fails. A subscriber only sees errors emitted after it subscribes, and errors emitted while
     * nobody collects are lost.
     */
    private val scanErrorStream = MutableSharedFlow<GizConnectException>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Read-only view, so only this object can emit errors.
     */
    @Suppress("unused")
    internal fun subscribeScanError(): Flow<GizConnectException> = scanErrorStream.asSharedFlow()

    /**
     * All listed permissions must be granted before a scan starts: the scan and connect
     * permissions from Android 12 (S) on, location permissions before that.
     */
    private val scanBleDevicePermissions: List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }

    private fun _startScan() {
        val granted = scanBleDevicePermissions.all {
            ContextCompat.checkSelfPermission(applicationContext, it) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) {
            GizLog.logger.w("start ble scan")
            try {
                val scanner = bluetoothAdapter.bluetoothLeScanner
                // The platform returns no scanner while Bluetooth is off, so this is treated as a
                // scan failure rather than an exception.
                if (scanner == null) {
                    reportScanFailure("getBluetoothLeScanner", "null scanner")
                    isScanDeviceEnabled = false
                    return
                }
                scanner.startScan(scanFilters, scanSettings, bluetoothScanCallback)
                isScanDeviceEnabled = true
            } catch (exception: Exception) {
                isScanDeviceEnabled = false
                reportScanFailure(
                    stage = "startScan",
                    reason = exception.message ?: exception.javaClass.simpleName,
                    cause = exception
                )
            }
        } else {
            isScanDeviceEnabled = false
            GizLog.logger.e("[BLE-SCAN] permissions not granted: $scanBleDevicePermissions")
            // Reported through the error flow only, with the predefined exception and without a
            // Sentry report.
            scanErrorStream.tryEmit(GizConnectException.GIZ_SDK_BLE_NO_PERMISSION)
        }
    }

    /**
     * Reports a failure in the scan chain to the log, Sentry and the scan error stream.
     */
    private fun reportScanFailure(stage: String, reason: String, cause: Throwable? = null) {
        // Wraps the reason and the optional cause in an exception carrying the scan-failed error
        // code, so subscribers can tell scan failures apart by code.
        val exception = GizConnectException(
            "GIZ_SDK_BLE_SCAN_FAILED: $reason",
            GizConnectException.GIZ_SDK_BLE_SCAN_FAILED.errorCode,
            cause
        )
        GizLog.logger.e("[BLE-SCAN] $stage failed: $reason")
        sendSentryError(exception, mapOf("stage" to stage, "reason" to reason))
        scanErrorStream.tryEmit(exception)
    }

    /**
     * Each result first goes through the CMB parser. A Parsed result is handled and returns early,
     * Invalid is dropped, and NotCmb falls through to the generic advertisement parsing below.
     */
    private val bluetoothScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // A result without a scan record is ignored. Parsing works on a copy of the raw record
            // bytes.
            var broadcastData = result.scanRecord?.bytes?.copyOf() ?: return
            when (val cmbResult = parseCmbBleAdvertisement(broadcastData)) {
                is CmbBleAdvertisementResult.Invalid -> return
                is CmbBleAdvertisementResult.Parsed -> {
                    // The CMB device type id must map to a configured product; otherwise the
                    // result is dropped.
                    val productKey = GizSDKManager.configuration
                        .getProductWithCmbDeviceTypeId(cmbResult.deviceTypeId)
                        ?.productKey
                        ?: return
                    // A null from the registry drops the result without an update.
                    val giz = GizDeviceManager.registerDevice(productKey, cmbResult.mac, true)
                        ?: return
                    // Checked again inside the lock on the shared BleCapacity key, so a callback
                    // racing with another one does not replace a handler that was just installed.
                    if (giz.get(DeviceAttribute.BleCapacity) == null) {
                        synchronized(DeviceAttribute.BleCapacity) {
                            if (giz.get(DeviceAttribute.BleCapacity) == null) {
                                giz.set(
                                    DeviceAttribute.BleCapacity,
                                    GizBleDeviceHandler(giz)
                                )
                            }
                        }
                    }
                    val handler = giz.get(DeviceAttribute.BleCapacity) as GizBleDeviceHandler
                    // Every field of a CMB profile is fixed except the configured flag, which
                    // comes from the advertisement. The variant is set so later code can tell
                    // these modules apart.
                    handler.onUpdateModuleProfile(
                        GizBleModuleProfile(
                            applicationContext,
                            result,
                            GizProtocolVersionEnum.V2,
                            true,
                            AuthenticationMethodEnum.ONE_PRODUCT_KEY,
                            cmbResult.configured,
                            BlueToothType.GATT,
                            BlueToothVersion.BLE42,
                            false
                        ).apply {
                            bleModuleVariant = GizBleModuleVariant.CHINA_MOBILE_AIJIA
                        }
                    )
                    // The profile is refreshed on every advertisement, but the device is added
                    // only once. Each change publishes a new copied list, so collectors of the
                    // StateFlow see a new value.
                    if (!bluetoothDeviceList.contains(giz)) {
                        GizLog.logger.i("insert CMB ble device: ${cmbResult.mac}")
                        bluetoothDeviceList.add(giz)
                        bluetoothDeviceListStream.value = bluetoothDeviceList.toList()
                    }
                    return
                }
                CmbBleAdvertisementResult.NotCmb -> Unit
            }

            // Defaults that apply when no manufacturer structure supplies a field.
            var productKey: String? = null
            var gizProtocolVersionEnum: GizProtocolVersionEnum = GizProtocolVersionEnum.V2
            var authenticationMethod = AuthenticationMethodEnum.ONE_PRODUCT_KEY
            var mac: String? = null
            var isConfigured = true
            var isNeedBind = true
            var blueToothType = BlueToothType.GATT
            var blueToothVersion = BlueToothVersion.BLE42
            var isSupportOTA = false
            var isSupport5GConfig = false
            try {
                // Walks the advertising structures, each laid out as [length][type][data…], where
                // length counts the type byte plus the data. For example, [02, 01, 06, 03, FF, 12,
                // 34] has a first structure of length 2 and type 01, and the next starts at index
                // 3.
                while (broadcastData.isNotEmpty()) {
                    val length = broadcastData[0].toUByte().toInt()
                    // Stops when the length byte claims more bytes than remain, or when only the
                    // length byte is left. For example, with 4 bytes left and a length of 5,
                    // parsing ends.
                    if (length > broadcastData.size - 1 || broadcastData.size == 1) break
                    val type = broadcastData[1].toUByte().toInt()
                    // Only manufacturer-specific data (AD type 0xFF) is read; every other
                    // structure is skipped.
                    if (type == 0xFF) {
                        // The data bytes sit at indices 2..length. For example, [03, FF, 12, 34]
                        // gives manufacturerData = [12, 34], and the next structure starts at index 4.
                        val manufacturerData = broadcastData.copyOfRange(2, length + 1)
                        // Fewer than two data bytes ends the whole walk, not only this structure.
                        if (manufacturerData.size < 2) break
                        // QingKe is checked first, then Gizwits V5, and the size-based layouts are
                        // tried only when neither matches.
                        if (isQingKeAdvertisement(manufacturerData)) {
                            // QingKe: [2] function mask (bits 0-1 BLE version, bit 2 clear =
                            // configured), [3..8] MAC, [9..14] product key; no authentication.
                            val capability = manufacturerData[2].toUByte().toInt()
                            blueToothVersion = BlueToothVersion.fromInt(capability and 0x03)
                            isConfigured = (capability and 0x04) == 0
                            isNeedBind = false
                            mac = manufacturerData.copyOfRange(3, 9).toHexString()
                            // parseProductKey decides whether the six key bytes are read as hex or
                            // as ASCII text.
                            productKey = parseProductKey(manufacturerData.copyOfRange(9, 15))
                        } else if (isGizwitsV5Advertisement(manufacturerData)) {
                            // V5 layout: the high nibble of byte 2 is the Bluetooth type, byte 3
                            // holds the capability bits, bytes 4–7 are a short product key and
                            // bytes 8–13 the MAC. For example, capability 0x5A gives version 2,
                            // OTA on, binding needed, auth method 0 and configured.
                            val protocolField = manufacturerData[2].toUByte().toInt()
                            gizProtocolVersionEnum = GizProtocolVersionEnum.V5
                            blueToothType = BlueToothType.fromInt(((protocolField and 0xF0) shr 4))
                            val capability = manufacturerData[3].toUByte().toInt()
                            blueToothVersion = BlueToothVersion.fromInt(capability and 0x07)
                            isConfigured = ((capability and 0x40) shr 6) != 0
                            isNeedBind = ((capability and 0x10) shr 4) != 0
                            authenticationMethod =
                                AuthenticationMethodEnum.fromInt(((capability and 0x20) shr 5))
                            isSupportOTA = ((capability and 0x08) shr 3) != 0
                            val shotPk = manufacturerData.copyOfRange(4, 8).toHexString()
                            // A short key that matches no configured product leaves productKey
                            // null, so the result is dropped at the null check after the loop
                            // unless a later structure sets a key.
                            productKey = GizSDKManager.configuration
                                .getProductWithShotProductKey(shotPk)?.productKey
                            mac = manufacturerData.copyOfRange(8, 14).toHexString()
                        } else {
                            // Here the data size alone picks the meaning: 6 bytes are the MAC, 7
                            // bytes are one leading byte plus the MAC, 16 bytes are the product
                            // key and 19 bytes are a length-prefixed key plus device state. Any
                            // other size is ignored. Values from several structures combine, and
                            // later ones overwrite earlier ones.
                            when (manufacturerData.size) {
                                6 -> {
                                    mac = manufacturerData.toHexString()
                                }
                                7 -> {
                                    mac = manufacturerData.copyOfRange(1, manufacturerData.size).toHexString()
                                }
                                16 -> {
                                    productKey = manufacturerData.toHexString()
                                }
                                19 -> {
                                    // Layout: [0] = key length n, [1..n] = key, [n+1] = state
                                    // length, [n+2] = state. With n = 16 the state length sits at
                                    // index 17 and the state byte at 18. An n that runs past the
                                    // data throws and drops the result.
                                    val productKeyLength = manufacturerData[0].toUByte().toInt()
                                    productKey = manufacturerData
                                        .copyOfRange(1, productKeyLength + 1)
                                        .toHexString()
                                    val deviceStateLength = manufacturerData[productKeyLength + 1]
                                        .toUByte().toInt()
                                    if (deviceStateLength == 1) {
                                        // The round trip through a hex string yields the same
                                        // single byte as manufacturerData[productKeyLength + 2].
                                        val status = manufacturerData
                                            .copyOfRange(
                                                productKeyLength + 2,
                                                productKeyLength + 2 + deviceStateLength
                                            )
                                            .toHexString()
                                            .toInt(16)
                                            .toByte()
                                        // Only a one-byte state is decoded; with any other state
                                        // length the defaults for configured, bind and 5G stay in
                                        // place.
                                        decodeGizBleV2Status(status).also {
                                            isConfigured = it.configured
                                            isNeedBind = it.requiresAuthentication
                                            isSupport5GConfig = it.supports5GConfig
                                        }
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    }
                    // Drops this structure, its length byte plus length bytes, and continues with
                    // the rest.
                    broadcastData = broadcastData.copyOfRange(length + 1, broadcastData.size)
                }
            } catch (e: Exception) {
                // Any exception while parsing drops the whole result, including fields already
                // read from earlier structures.
                return
            }

            // Both a product key and a MAC are needed; with either missing the advertisement is
            // ignored.
            if (productKey == null || mac == null) return
            val giz =
                GizDeviceManager.registerDevice(productKey, mac, true) ?: return
            if (giz.get(DeviceAttribute.BleCapacity) == null) {
                synchronized(DeviceAttribute.BleCapacity) {
                    if (giz.get(DeviceAttribute.BleCapacity) == null) {
                        giz.set(
                            DeviceAttribute.BleCapacity,
                            GizBleDeviceHandler(giz)
                        )
                    }
                }
            }
            val handler = giz.get(DeviceAttribute.BleCapacity) as GizBleDeviceHandler
            // Built from the parsed fields; unlike the CMB path, no module variant is set here.
            handler.onUpdateModuleProfile(
                GizBleModuleProfile(
                    applicationContext,
                    result,
                    gizProtocolVersionEnum,
                    isNeedBind,
                    authenticationMethod,
                    isConfigured,
                    blueToothType,
                    blueToothVersion,
                    isSupportOTA,
                    isSupport5GConfig
                )
            )
            // Same rule as the CMB path: the profile is always refreshed, and the device is added
            // and the list published only the first time it is seen.
            if (!bluetoothDeviceList.contains(giz)) {
                GizLog.logger.i("【Robin】insert ble device: $mac")
                bluetoothDeviceList.add(giz)
                bluetoothDeviceListStream.value = bluetoothDeviceList.toList()
            }
        }

        /**
         * Maps the error code to a readable reason, updates the scanning flag and reports the failure.
         */
        override fun onScanFailed(errorCode: Int) {
            val reason = when (errorCode) {
                ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "SCAN_FAILED_ALREADY_STARTED"
                ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ->
                    "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED"
                ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED ->
                    "SCAN_FAILED_FEATURE_UNSUPPORTED"
                ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "SCAN_FAILED_INTERNAL_ERROR"
                ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES ->
                    "SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES"
                ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY ->
                    "SCAN_FAILED_SCANNING_TOO_FREQUENTLY"
                else -> "UNKNOWN_SCAN_ERROR"
            }
            // The flag is written under the same monitor that startScan and stopScan use.
            // isBleScanActiveAfterFailure decides from the code whether scanning still counts as
            // active.
            synchronized(GizBluetoothModuleFactory) {
                isScanDeviceEnabled = isBleScanActiveAfterFailure(errorCode)
            }
            reportScanFailure("onScanFailed", "$reason ($errorCode)")
        }
    }

    /**
     * Receiver of the system Bluetooth state broadcast: once the adapter has finished
     * turning on, scanning is resumed if it was enabled.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra reads as 0, so the check below fails and nothing happens.
                    val bluetoothState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        0
                    )
                    val previousState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                        0
                    )
                    // Acts only on the turning-on to on transition. A flag still true from before
                    // the adapter went off, or set by startScan while it was off, starts the scan
                    // here.
                    if (bluetoothState == BluetoothAdapter.STATE_ON &&
                        previousState == BluetoothAdapter.STATE_TURNING_ON
                    ) {
                        synchronized(GizBluetoothModuleFactory) {
                            if (isScanDeviceEnabled) {
                                // Calls _startScan directly, because startScan returns at once
                                // while the flag is already true.
                                _startScan()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty until initialize fills it. A result is reported when it matches any one of the
     * filters.
     */
    private val scanFilters: MutableList<ScanFilter> = ArrayList()
    private val scanSettings: ScanSettings =
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()

    /**
     * Changed from the scan callback. The stream always receives a copied snapshot, never this
     * list itself.
     */
    private val bluetoothDeviceList = ArrayList<GizDevice>()
    private val bluetoothDeviceListStream = MutableStateFlow<List<GizDevice>>(emptyList())

    /**
     * Keeps a foreground count and pauses scanning while activities are paused.
     */
    private val appLifecycleCallbacks: Application.ActivityLifecycleCallbacks =
        object : Application.ActivityLifecycleCallbacks {

            // Raised on started and resumed and lowered on paused and stopped, so one resumed
            // activity counts 2; isAppInForeground is true while the count is positive.
            private var foregroundStateCount: Int = 0

            @JvmName("isAppInForeground")
            fun isAppInForeground(): Boolean = foregroundStateCount > 0

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
                foregroundStateCount++
            }

            override fun onActivityResumed(activity: Activity) {
                // Restarts on a coroutine only when a pause stopped a running scan. The flag is
                // cleared first, and startScan returns at once if scanning is already on.
                if (needRestartScan) {
                    GlobalScope.launch {
                        needRestartScan = false
                        startScan()
                    }
                }
                foregroundStateCount++
            }

            override fun onActivityPaused(activity: Activity) {
                // Every pause stops scanning and marks a running scan to be restarted on the next
                // resume.
                foregroundStateCount--
                if (isScanDeviceEnabled) needRestartScan = true
                // stopScan returns at once when no scan is running, so repeated pauses are
                // harmless.
                stopScan()
            }

            override fun onActivityStopped(activity: Activity) {
                foregroundStateCount--
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {

            }

        }

    /**
     * On a device without an adapter, this returns after registering the lifecycle callbacks but
     * before the receiver and filters are set up, and startScan then starts nothing.
     */
    override fun initialize() {
        (applicationContext as Application).registerActivityLifecycleCallbacks(appLifecycleCallbacks)
        // The adapter comes from the system Bluetooth service; without one, initialization ends
        // here.
        val bluetoothManager =
            applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        bluetoothAdapter ?: return
        this.bluetoothAdapter = bluetoothAdapter

        // Subscribe to the Bluetooth state broadcast; Android 13+ needs an explicit export flag.
        val bluetoothStateFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(
                broadcastReceiver, bluetoothStateFilter, Context.RECEIVER_EXPORTED
            )
        } else {
            applicationContext.registerReceiver(broadcastReceiver, bluetoothStateFilter)
        }

        // Each filter matches one advertised service UUID; scanning reports devices that advertise
        // any of them.
        scanFilters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("0000abf8-0000-1000-8000-00805f9b34fb"))
                .build()
        )
        scanFilters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("0000abf0-0000-1000-8000-00805f9b34fb"))
                .build()
        )
        scanFilters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("0000f8ab-0000-1000-8000-00805f9b34fb"))
                .build()
        )
        scanFilters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("0000f0ab-0000-1000-8000-00805f9b34fb"))
                .build()
        )
        scanFilters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("0000abd0-0000-1000-8000-00805f9b34fb"))
                .build()
        )
        scanFilters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("0000d0ab-0000-1000-8000-00805f9b34fb"))
                .build()
        )
        // CMB advertisement service UUID
        scanFilters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("0000d459-0000-1000-8000-00805f9b34fb"))
                .build()
        )
        // QingKe module service UUIDs
        for (uuid in listOf("00000922-0000-1000-8000-00805f9b34fb", "00002209-0000-1000-8000-00805f9b34fb")) {
            scanFilters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build())
        }
    }

    /**
     * The key as hex, else as ASCII (QingKe keys are 6 characters), whichever a configured product
     * has; keys compare lowercase, right-padded to 32 characters with '0'.
     */
    private fun parseProductKey(fieldData: ByteArray): String {
        // Compares lowercase and right-padded to 32 characters, so "ABC" and "abc" followed by 29
        // zeros count as the same key.
        fun isConfigured(pk: String) = GizSDKManager.configuration.productInfos.any {
            it.productKey.lowercase().padEnd(32, '0') == pk.lowercase().padEnd(32, '0')
        }
        val hex = fieldData.toHexString()
        val ascii = String(fieldData, Charsets.US_ASCII).trim()
        // Hex is preferred: ASCII is returned only when the hex form matches no configured product
        // and the ASCII form does. For example, the bytes 61 62 63 31 32 33 give "abc123" only
        // when that key is configured and "616263313233" is not.
        return if (!isConfigured(hex) && isConfigured(ascii)) ascii else hex
    }

    @Synchronized
    internal fun startScan() {
        // Repeated calls are no-ops while scanning, and without an adapter nothing starts. With the
        // adapter off the flag is set, so the state receiver starts the scan once it is on.
        if (isScanDeviceEnabled || !::bluetoothAdapter.isInitialized) return
        if (bluetoothAdapter.isEnabled) {
            _startScan()
        } else {
            isScanDeviceEnabled = true
        }
    }

    /**
     * Stops the platform scan only while the adapter is on, but clears the flag either way, so
     * startScan works again afterwards.
     */
    @Synchronized
    internal fun stopScan() {
        if (!isScanDeviceEnabled) return
        if (bluetoothAdapter.isEnabled) {
            bluetoothAdapter.bluetoothLeScanner.stopScan(bluetoothScanCallback)
        }
        isScanDeviceEnabled = false
    }

    /**
     * Read-only view; collectors get the current snapshot first, then each newly published list.
     */
    internal fun bluetoothDeviceListStream(): StateFlow<List<GizDevice>> = bluetoothDeviceListStream.asStateFlow()


    /**
     * Empties the device list and publishes an empty snapshot; scanning state and the registered
     * callbacks stay as they are.
     */
    override fun deregister() {
        bluetoothDeviceList.clear()
        bluetoothDeviceListStream.value = bluetoothDeviceList.toList()
    }

}
