package com.gizwits.smart.sdk.esptouch

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import com.espressif.iot.esptouch.EsptouchTask
import com.espressif.iot.esptouch.IEsptouchTask
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent
import com.gizwits.smart.sdk.common.getWifiConfigAppendData
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.core.module.WifiInfoResult
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizActivatorException
import com.gizwits.smart.sdk.log.GizConfigLog
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.log.GizReportDevice
import com.gizwits.smart.sdk.log.GizWifiConfigLogReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ESP-Touch protocol (AirLink) implementation for WiFi device configuration
 *
 * This module provides functionality for configuring WiFi devices using the ESP-Touch protocol.
 */
@Suppress("unused")
object GizESPTouchSmartConfig {

    val openApiDataSource = OpenApiDataSource.getInstance()
    private var esptouchTask: IEsptouchTask? = null
    var configWifiProcessHandler: ((GizWiFiActivatorEvent) -> Unit)? = null
    internal var provideWiFiCredentialsJob: Job? = null

    /**
     * Under a SupervisorJob, a failure in the ESP-Touch send job does not cancel the polling job,
     * or the reverse.
     */
    val moduleJob: Job = SupervisorJob()
    val moduleScope: CoroutineScope = CoroutineScope(moduleJob)

    /**
     * Format BSSID to standard format with each byte converted to double-digit hex
     * Example: "a056b8c5b518" -> "A0:56:B8:C5:B5:18"
     * "14:3:d7:1:47:55" -> "14:03:D7:01:47:55"
     */
    internal fun formatBSSID(bssid: String): String {
        // An empty input stays empty, which is also the result when WifiInfo gives no BSSID.
        if (bssid.isEmpty()) {
            return ""
        }

        // Remove colons and convert to upper case
        val cleanBssid = bssid.replace(":", "").uppercase()

        // Twelve hex digits: insert a colon after every byte
        if (cleanBssid.length == 12 && cleanBssid.matches(Regex("[0-9A-F]+"))) {
            // Convert to standard format with colons
            return cleanBssid.chunked(2).joinToString(":")
        }

        // If it has colons, split and pad single-digit bytes
        if (bssid.contains(":")) {
            // Reached when colons remain but the stripped string is not 12 hex digits. For
            // example, "14:3:d7:1:47:55" strips to 10 digits. Only one-character parts are padded;
            // longer parts pass through unchanged.
            val parts = bssid.uppercase().split(":")
            val formattedParts = parts.map {
                if (it.length == 1) "0$it" else it
            }
            return formattedParts.joinToString(":")
        }

        // Otherwise, return as is
        return cleanBssid
    }

    internal fun getCurrentWiFiInfo(context: Context): WifiInfoResult? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Android hides the connected SSID and BSSID unless location services are on and fine
        // location is granted. Null is returned instead of those placeholder values.
        val isLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                                 locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        if (!isLocationEnabled) {
            GizLog.logger.w("Cannot get bssid, Location services are disabled")
            return null
        }

        val locationPermissionGranted = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (!locationPermissionGranted) {
            GizLog.logger.w("Cannot get bssid, Location permission not granted")
            return null
        }
        val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = manager.connectionInfo
        return if (info != null) {
            // Either value may be null and becomes an empty string.
            val ssid = info.ssid.orEmpty()
            val bssid = info.bssid.orEmpty()
            return WifiInfoResult(
                ssid = ssid,
                bssid = formatBSSID(bssid)
            )
        } else {
            GizLog.logger.w("No WiFi connection")
            null
        }
    }

    /**
     * Fetch all device registration information
     *
     * Returns all devices registered with the given WiFi credentials.
     *
     * @param ssid WiFi SSID
     * @param password WiFi password
     * @return List of all device registration info or error
     */
    suspend fun fetchAllDeviceRegistrationInfo(ssid: String, password: String): Result<List<DeviceRegistrationInfo>> {
        return openApiDataSource.fetchAllDeviceRegistrationInfo(ssid, password)
    }

    /**
     * Start configuration by sending WiFi credentials
     *
     * This method uses ESP-Touch to send WiFi SSID and password to devices
     * that are in configuration mode. The configuration task can be
     * interrupted by calling cleanup().
     *
     * @param ssid WiFi SSID
     * @param password WiFi password
     * @param bssid WiFi BSSID (null is sent as an empty string)
     * @param context Application context for ESP-Touch task
     * @return Success or failure
     */
    suspend fun startConfig(ssid: String, password: String, bssid: String?, context: Context): Result<Unit> {
        return withContext(Dispatchers.IO) {
            val (appendString) = getWifiConfigAppendData(false)

            // The extra data travels inside the password field, so the device receives the
            // password with this suffix appended.
            val passwordWithAppend = password + appendString
            try {
                esptouchTask = EsptouchTask(
                    ssid,
                    bssid ?: "",
                    passwordWithAppend,
                    context
                )
                esptouchTask?.setPackageBroadcast(true)
            } catch (e: Exception) {
                GizLog.logger.e("ESPTouchSmartConfig startConfig failed $e")
                return@withContext Result.failure(e)
            }

            // Start the ESP-Touch task (this blocks, so wrap in try-catch)
            val results = try {
                // Asks for a result from one device. This blocks the IO thread until the library
                // returns or cleanup() interrupts the task.
                esptouchTask?.executeForResults(1)
            } catch (e: Exception) {
                GizLog.logger.e("ESPTouchSmartConfig startConfig failed $e")
                return@withContext Result.failure(e)
            }

            // A missing ESP-Touch reply is not treated as a failure. Success is decided by the
            // cloud registration polling, so both success events are still sent.
            if (results == null || results.isEmpty()) {
                GizLog.logger.w("ESPTouchSmartConfig esptouchTask results empty, but continue to search device")
                configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG_SUCCESS)
                configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_RECV_SUCCESS)
                cleanup()
                return@withContext Result.success(Unit)
            }

            val firstResult = results[0]
            GizLog.logger.d("ESPTouchSmartConfig executeForResults completed, firstResult: $firstResult")

            // Check if cancelled
            if (firstResult.isCancelled) {
                configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_CANCEL)
                return@withContext Result.failure(Exception("Configuration canceled"))
            }

            configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG_SUCCESS)
            configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_RECV_SUCCESS)

            // Cleanup
            cleanup()

            Result.success(Unit)
        }
    }

    /**
     * Provide WiFi credentials using AirLink (ESP-Touch) protocol
     *
     * This is the main entry point for AirLink configuration.
     * It starts the configuration task and then polls the device registration info
     * until a device with a matching product key is found or the timeout expires.
     *
     * @param context Application context
     * @param ssid WiFi SSID
     * @param password WiFi password
     * @param timeout Timeout in seconds
     * @param productKeys List of product keys to filter devices
     * @param processHandler Callback for configuration process events
     */
    suspend fun provideWiFiCredentialsWithAirLink(
        context: Context,
        ssid: String,
        password: String,
        timeout: Long,
        productKeys: List<String>,
        processHandler: (GizWiFiActivatorEvent) -> Unit
    ): Result<DeviceRegistrationInfo> {
        return withContext(Dispatchers.IO) {

            // A non-null job means an earlier run is still going. The field holds this run's job
            // from the check on (the polling job once polling starts) and is cleared after join or
            // by stopConfiguration(), so runs cannot overlap.
            if (provideWiFiCredentialsJob != null) {
                return@withContext Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING)
            }
            // The send and polling jobs run under this job, so a stop during the set-up below
            // cancels them before they start.
            val runJob = SupervisorJob(moduleJob)
            provideWiFiCredentialsJob = runJob

            // The handler is kept in the object so startConfig() and the stop call can emit
            // events. It stays set after the run ends.
            configWifiProcessHandler = processHandler
            configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_WIFI_CONFIG)
            // The report needs a product key and starts with this attempt's events; mode 1 = AirLink.
            GizWifiConfigLogReport.sharedInstance.initData(productKeys.firstOrNull() ?: "", ssid, 1, timeout.toInt(), false)
            GizWifiConfigLogReport.sharedInstance.appendEvent(
                GizConfigLog(
                    GizWiFiActivatorEvent.START_WIFI_CONFIG,
                    "开始配网"
                )
            )
            // Declared outside the try so the finally block can cancel it.
            var startConfigJob: Job? = null

            try {
                // Get current WiFi BSSID if available
                var bssid = ""
                // The BSSID is used only when the phone is on the target network. Android reports
                // the SSID wrapped in double quotes, so quotes are stripped on both sides before
                // comparing. Otherwise an empty BSSID is passed.
                val wifiInfo = getCurrentWiFiInfo(GizSDKManagerImpl.applicationContext)
                // Use the current BSSID only when connected to the target SSID
                if (wifiInfo != null && wifiInfo.ssid.removeSurrounding("\"") == ssid.removeSurrounding("\"")) {
                    bssid = wifiInfo.bssid
                }
                GizLog.logger.d("ESPTouchSmartConfig currentWifiInfo $wifiInfo")

                // Start searching for device registration info
                fetchAllDeviceRegistrationInfo(ssid, password)
                configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG)
                GizWifiConfigLogReport.sharedInstance.appendEvent(
                    GizConfigLog(
                        GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG,
                        "开始发送数据"
                    )
                )
                // Start the configuration task
                startConfigJob = moduleScope.launch(runJob + Dispatchers.IO) {
                    val result = startConfig(ssid, password, bssid, context)
                    result.exceptionOrNull()?.let {
                        GizLog.logger.w("ESPTouchSmartConfig startConfig failed: ${it.message}")
                    }
                    result.onSuccess {
                        GizLog.logger.d( "ESPTouchSmartConfig startConfig completed")
                    }
                }

                // Poll device registration info until a matching device is found or timeout
                var foundDevice: DeviceRegistrationInfo? = null
                // Sending and polling run at the same time. The search starts before the ESP-Touch
                // send has finished.
                configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE)
                // Polling runs under runJob in moduleScope, not in the caller's coroutine, and is
                // kept reachable through this field so stopProvideWiFiCredentialsWithAirLink() can
                // cancel it.
                provideWiFiCredentialsJob = moduleScope.launch(runJob + Dispatchers.IO) {
                    GizWifiConfigLogReport.sharedInstance.appendEvent(
                        GizConfigLog(
                            GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE,
                            "开始大循环"
                        )
                    )
                    // The timeout is given in seconds: 60 becomes 60000 ms. With a 1.5 s pause
                    // between fetches, that allows at most about 40 attempts.
                    withTimeoutOrNull(timeout * 1000) {
                        while (isActive) {
                            val result = fetchAllDeviceRegistrationInfo(ssid, password)

                            // A failed fetch is not fatal. The loop waits and tries again until
                            // the timeout.
                            if (result.isSuccess) {
                                val deviceRegistrationInfoList = result.getOrThrow()
                                GizLog.logger.i( "fetchAllDeviceRegistrationInfo success $deviceRegistrationInfoList")

                                // Check if any device matches the product key filter
                                val validProductKeysLower = productKeys.map { it.lowercase() }
                                // Product keys are matched without regard to case, and the first
                                // matching device in the list wins. An empty productKeys list
                                // never matches, so the run ends in timeout.
                                val matchingDevice = deviceRegistrationInfoList.find { deviceInfo ->
                                    deviceInfo.productKey.lowercase() in validProductKeysLower
                                }

                                if (matchingDevice != null) {
                                    GizLog.logger.i( "Found matching device: $matchingDevice")
                                    foundDevice = matchingDevice
                                    GizWifiConfigLogReport.sharedInstance.updateDevice(GizReportDevice(matchingDevice.mac, matchingDevice.productKey))
                                    GizWifiConfigLogReport.sharedInstance.appendEvent(
                                        GizConfigLog(
                                            GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE_SUCCESS,
                                            "大循环确认成功"
                                        )
                                    )
                                    configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE_SUCCESS)
                                    configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_SUCCESS)
                                    GizWifiConfigLogReport.sharedInstance.appendEvent(
                                        GizConfigLog(
                                            GizWiFiActivatorEvent.WIFI_CONFIG_SUCCESS,
                                            "AIRLINK配网成功"
                                        )
                                    )
                                    // Leaves both the loop and the timeout block, so the job
                                    // completes normally. foundDevice is already set when the
                                    // caller resumes after join.
                                    return@withTimeoutOrNull
                                }
                            }
                            // Wait before next attempt
                            delay(1500)
                        }
                    }
                }
                // Returns on a match, on timeout, or when stopConfiguration() cancels the job. A
                // run stopped from outside also ends with foundDevice null and is reported as a
                // timeout.
                provideWiFiCredentialsJob?.join()
                provideWiFiCredentialsJob = null

                if (foundDevice == null) {
                    configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_FAIL)
                    GizWifiConfigLogReport.sharedInstance.appendEvent(
                        GizConfigLog(
                            GizWiFiActivatorEvent.WIFI_CONFIG_FAIL,
                            "配网失败, 超时"
                        )
                    )
                    Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT)
                } else {
                    // foundDevice is a var captured by the polling lambda, so it cannot be
                    // smart-cast. The null case is handled above.
                    Result.success(foundDevice!!)
                }

            } catch (e: Exception) {
                GizLog.logger.e("AirLink configuration failed")
                configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_FAIL)
                Result.failure(e)
            } finally {
                // The send job is cancelled and the task interrupted, because cancelling alone
                // does not stop the blocking executeForResults call. Clearing the polling job
                // afterwards lets the next call pass the running check.
                startConfigJob?.cancel()
                runJob.cancel()
                cleanup()
                stopConfiguration()
            }
        }
    }

    /**
     * Interrupt and release the ESP-Touch task
     */
    fun cleanup() {
        // Does nothing when no task exists, so repeated calls are harmless.
        esptouchTask?.interrupt()
        esptouchTask = null
    }

    /**
     * Cancels the job and clears the field, so a later provide call is not rejected as already
     * running.
     */
    fun stopConfiguration() {
        provideWiFiCredentialsJob?.cancel()
        provideWiFiCredentialsJob = null
    }

    /**
     * Stop AirLink configuration and cleanup resources
     *
     * This method interrupts the ongoing configuration task and cleanup resources.
     *
     * @return Success
     */
    fun stopProvideWiFiCredentialsWithAirLink(): Result<Unit> {
        GizLog.logger.d("stop stopProvideWiFiCredentialsWithAirLink")
        // esptouchTask is interrupted here but not cleared; the waiting provide call's finally
        // block clears it. That call then resumes with no device and also emits WIFI_CONFIG_FAIL.
        esptouchTask?.interrupt()
        configWifiProcessHandler?.invoke(GizWiFiActivatorEvent.WIFI_CONFIG_CANCEL)
        GizWifiConfigLogReport.sharedInstance.appendEvent(
            GizConfigLog(
                GizWiFiActivatorEvent.WIFI_CONFIG_CANCEL,
                "取消配网"
            )
        )
        stopConfiguration()
        GizWifiConfigLogReport.sharedInstance.clean()
        return Result.success(Unit)
    }
}
