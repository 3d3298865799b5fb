/*
 * Contract for one capability of a device, covering connecting, status and login observation,
 * providing Wi-Fi credentials, sending and reading data points, firmware upgrades, device info,
 * reset flag and local timers. Most operations are suspend functions returning Result, so failures
 * come back as values, though several are also annotated as throwing. Callers read current state
 * from the status property and the two StateFlows, and receive incoming data points as a Flow.
 */
package com.gizwits.smart.sdk.core.capacity

import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo
import com.gizwits.smart.sdk.core.data.model.DeviceInfoData
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.core.network.model.GizDeviceLocalTimerItem
import com.gizwits.smart.sdk.core.network.model.GizDeviceLocalTimerParams
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizOpenApiException
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAProgressData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface BaseCapability {

    suspend fun connect():Result<Unit>
    /**
     * Non-suspending counterpart of connect; it returns nothing, so callers get no result from it
     * directly.
     */
    fun connectAsync();
    suspend fun disConnect():Result<Unit>

    val status: CapacityStatus
    fun getIsLogin():Boolean

    fun subscribeStatus():StateFlow<CapacityStatus>
    fun subscribeIsLogin():StateFlow<Boolean>

    /**
     * Two overloads: this one reports ProvideWiFiCredentialsEvent progress and yields registration
     * info, while the next reports GizWiFiActivatorEvent and takes an optional bindWithUid flag.
     */
    suspend fun provideWiFiCredentials(ssid:String,password:String,timeout:Long,processHandler:(ProvideWiFiCredentialsEvent) -> Unit):Result<DeviceRegistrationInfo>
    suspend fun provideWiFiCredentials(ssid:String,password:String,timeout:Long,processHandler:(GizWiFiActivatorEvent) -> Unit,bindWithUid:Boolean?):Result<Unit>
    fun stopProvideWiFiCredentials():Result<Unit>


    /**
     * Each pair is a data point key and its value, and the value may be null.
     */
    @Throws(GizCtrlException::class)
    suspend fun sendDp(vararg dps:Pair<String,Any?>):Result<Unit>
    @Throws(GizCtrlException::class)
    suspend fun getDp(dps:JsonArray?):Result<JsonObject>
    fun subscribeDp(): Flow<JsonObject>


    /**
     * A successful Result may still hold null.
     */
    suspend fun checkUpdate(firmwareType:GizOTAFirmwareType):Result<CheckUpdateResultInfo?>
    suspend fun startUpgrade(firmwareType:GizOTAFirmwareType,processHandler:(OTAProgressData) -> Unit):Result<Unit>
    suspend fun cancelUpgrade():Result<Unit>



    @Throws(GizCtrlException::class)
    suspend fun getDeviceInfo(): Result<DeviceInfoData>
    @Throws(GizCtrlException::class)
    suspend fun queryResetFlag(): Result<Unit>

    /**
     * 查询设备本地定时
     */
    @Throws(GizOpenApiException::class)
    suspend fun queryTimer():Result<List<GizDeviceLocalTimerItem>>
    /**
     * 创建设备本地定时
     */
    @Throws(GizOpenApiException::class)
    suspend fun createTimer(data: GizDeviceLocalTimerParams):Result<Unit>
    /**
     * 删除设备本地定时
     */
    @Throws(GizOpenApiException::class)
    suspend fun deleteTimer(id:Int):Result<Unit>
    /**
     * 编辑设备本地定时
     */
    @Throws(GizOpenApiException::class)
    suspend fun editTimer(data: GizDeviceLocalTimerParams):Result<Unit>

}
