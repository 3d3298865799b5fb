/*
 * Declares the transport-independent contract for a device capability: login and online status,
 * each as a current value plus a StateFlow to observe, connecting and disconnecting, Wi-Fi
 * provisioning, reading, writing and subscribing to data points, firmware update checks and
 * upgrades, and device info. Most operations suspend and report their outcome through a Result.
 */
package com.gizwits.smart.sdk.core.capacity

import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo
import com.gizwits.smart.sdk.core.data.model.DeviceInfoData
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAProgressData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

//设备能力
interface BaseCapability {
    val isLogin: Boolean
    fun subscribeIsLogin():StateFlow<Boolean>
    val status: CapacityStatus
    fun subscribeStatus(): StateFlow<CapacityStatus>

    /**
     * Returns nothing, so a caller that needs the outcome of connecting uses the suspending
     * connect instead.
     */
    fun connectAsync()
    suspend fun connect(): Result<Unit>
    /**
     * While provisioning runs, processHandler receives progress events; the final Result carries
     * the device's registration info.
     */
    suspend fun provideWiFiCredentials(
        ssid: String,
        password: String,
        timeout: Long,
        processHandler: (ProvideWiFiCredentialsEvent) -> Unit
    ):Result<DeviceRegistrationInfo>

    fun stopProvideWiFiCredentials(): Result<Unit>
    suspend fun disConnect(): Result<Unit>

    @Throws(GizCtrlException::class)
    suspend fun queryResetFlag(): Result<Unit>

    @Throws(GizCtrlException::class)
    suspend fun sendDp(dps: Array<Pair<String, Any>>): Result<Unit>

    @Throws(GizCtrlException::class)
    suspend fun getDp(dps: JsonArray?): Result<JsonObject>

    //订阅dp点上报数据
    fun subscribeDp(): Flow<JsonObject>

    suspend fun checkUpdate(firmwareType: GizOTAFirmwareType): Result<CheckUpdateResultInfo>

    suspend fun startUpgrade(
        firmwareType: GizOTAFirmwareType,
        processHandler: (data: OTAProgressData) -> Unit
    ): Result<Unit>

    suspend fun cancelUpgrade(): Result<Unit>

    @Throws(GizCtrlException::class)
    suspend fun getDeviceInfo(): Result<DeviceInfoData>

}
