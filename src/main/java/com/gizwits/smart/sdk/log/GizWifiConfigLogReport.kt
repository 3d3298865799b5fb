/*
 * Collects the steps of one Wi-Fi configuration attempt in a process-wide singleton and uploads
 * them as a single JSON event when the attempt ends. Callers start with initData, feed events
 * through appendEvent, and may attach the found device with updateDevice. A success, fail or
 * cancel event triggers report. report checks the buffer, builds the payload from the shared
 * fields plus device and app info captured once at construction, clears the buffer and posts
 * asynchronously, logging the outcome.
 */
package com.gizwits.smart.sdk.log

import android.os.Build

import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

class GizWifiConfigLogReport private constructor() {
    /**
     * Ordered event buffer; report requires its first entry to be the start event.
     */
    private val logs: MutableList<GizConfigLog> = mutableListOf()

    var device: GizReportDevice? = null
    var productKey: String? = null
    var isSuccess = false
    var ssid: String? = null
    var mode: Int = 0
    var timeout: Int = 0
    var isBind: Boolean = false

    var mobileInfo: MobileInfo? = null
    var appInfo: AppInfo? = null

    companion object {
        /**
         * The lazy delegate creates the instance, and so takes the getEnv snapshot, on first
         * access to sharedInstance.
         */
        val sharedInstance: GizWifiConfigLogReport by lazy { GizWifiConfigLogReport() }
    }

    init {
        getEnv()
    }

    /**
     * Resets only per-attempt results; ssid, mode, timeout and isBind keep their values until the
     * next initData overwrites them.
     */
    fun clean() {
        logs.clear()
        device = null
        productKey = null
        isSuccess = false
    }

    /**
     * Runs once from init, so mobile and app info stay fixed for the singleton's lifetime, and
     * appID is whatever the SDK configuration held at that moment.
     */
    private fun getEnv() {
        // Mobile Info
        val brand = "Android"
        val model = Build.MODEL
        val systemVersion = Build.VERSION.RELEASE ?: "Unknown"
        val platform = "Android"

        mobileInfo = MobileInfo(brand, model, systemVersion, platform)

        // App Info
        val hostSDKVersion = "1.4.12"
        val appID = GizSDKManagerImpl.configuration.appID

        appInfo = AppInfo(hostSDKVersion, appID)
    }

    /**
     * Any exception while building or sending is caught and logged, so callers never see a
     * failure.
     */
    fun report() {
        try {
            if (productKey == null) {
                GizLog.logger.e("wifi config report error: pk not found")
                return
            }

            if (logs.isEmpty()) {
                GizLog.logger.e("wifi config report error: count is 0")
                return
            }

            // Rejects a buffer that did not open with the start event, for example events appended
            // after a clean without a new start.
            if (logs[0].name != GizWiFiActivatorEvent.START_WIFI_CONFIG) {
                GizLog.logger.e("wifi config report error: event illegality")
                return
            }

            // Without authorization data the token is null, and the header then carries an empty
            // string.
            val token = GizSDKManagerImpl.userManager.getAuthorizeData()?.token

            GizLog.logger.e("wifi config report: start report")

            val header = mapOf(
                "Content-Type" to "application/json",
                "X-Gizwits-Application-Id" to GizSDKManagerImpl.configuration.appID,
                "X-Gizwits-User-token" to (token ?: "")
            )

            val logDicts = logs.map { it.toDictionary() }

            val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val dateString = dateFormatter.format(Date())

            // The bound device's product key takes precedence when present
            var pk: String? = productKey
            // Example: with productKey "A" and a device key of "B", the post goes to product B;
            // with a null or empty device key, "A" is used.
            if (!device?.productKey.isNullOrEmpty()) {
                pk = device?.productKey
            }

            val params = mapOf(
                "origin" to "APP",
                "mobileInfo" to (mobileInfo?.toDict() ?: emptyMap<String, Any>()),
                "appInfo" to (appInfo?.toDict() ?: emptyMap<String, Any>()),
                "userInfo" to mapOf("uid" to token),
                "eventID" to UUID.randomUUID().toString(),
                "eventType" to "ConfigNetWorkDetail",
                "monitorTarget" to mapOf(
                    "ssid" to (ssid ?: ""),
                    "mode" to mode,
                    "timeout" to timeout,
                    "isBind" to isBind
                ),
                "eventDetail" to mapOf(
                    "success" to isSuccess,
                    "processDetails" to logDicts
                ),
                "time" to dateString,
                "timeStamp" to (System.currentTimeMillis() / 1000)
            )

            val url = "https://${GizSDKManagerImpl.configuration.serverInfo?.openAPIInfo}/v2/products/$pk/devices/dist-net"

            // Clearing happens after logDicts and params are already built, so the payload keeps
            // its data while the buffer is ready for the next attempt.
            clean()

            val jsonData = JSONObject(params).toString().toByteArray(Charsets.UTF_8)

            val requestBody = RequestBody.create("application/json".toMediaType(), jsonData)

            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .headers(headersOf(header))
                .build()

            val client = OkHttpClient()

            // enqueue sends the call off the caller's thread; the callbacks only log the result.
            client.newCall(request).enqueue(
                object : Callback {
                    override fun onFailure(call: okhttp3.Call, e: IOException) {
                        GizLog.logger.e("wifi config report fail:  ${e.message}")
                    }

                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                        if (response.isSuccessful) {
                            GizLog.logger.e("wifi config report success:  ${response.body?.string()}")
                        } else {
                            GizLog.logger.e("wifi config report fail:  ${response.body?.string()}")
                        }
                    }
                }
            )
        } catch (e: Exception) {
            GizLog.logger.e("An exception occurred: ${e.message}")
        }
    }

    /**
     * Clears results from a previous attempt before storing the new target settings.
     */
    fun initData(productKey:String, ssid: String, mode: Int, timeout: Int, isBind: Boolean) {
        clean()
        this.productKey = productKey
        this.ssid = ssid
        this.mode = mode
        this.timeout = timeout
        this.isBind = isBind
    }

    fun updateDevice(device: GizReportDevice) {
        this.device = device
        // A device with a key also overwrites productKey, so its key replaces the one given to
        // initData; without one, initData's key stays.
        if (!device.productKey.isNullOrEmpty()) {
            this.productKey = device.productKey
        }
    }

    internal fun appendEvent(withLog: GizConfigLog) {
        try {
            // Stamps whole seconds, replacing any caller-set value; for example, 5999 ms becomes
            // 5.
            withLog.timestamp = (System.currentTimeMillis() / 1000).toInt()
            // Success, fail and cancel all close the attempt.
            val isEnd = withLog.name == GizWiFiActivatorEvent.WIFI_CONFIG_SUCCESS || withLog.name == GizWiFiActivatorEvent.WIFI_CONFIG_FAIL || withLog.name == GizWiFiActivatorEvent.WIFI_CONFIG_CANCEL
            if (isEnd) {
                device?.let {
                    withLog.message = it.toString()
                }
            }

            // Added before reporting so the terminal event itself appears in processDetails.
            logs.add(withLog)

            if (withLog.name == GizWiFiActivatorEvent.WIFI_CONFIG_SUCCESS) {
                isSuccess = true
            }

            // report clears the buffer, so events after this point are rejected until a new start
            // event arrives.
            if (isEnd) {
                report()
            }
        } catch (e: Exception) {
            GizLog.logger.e("Exception: ${e.message}")
        }
    }
}
