/*
 * Declares the contract for one device: fixed identity values, state flows that callers observe
 * for data point config, device id, product name, bound state and passcode, and suspend calls for
 * cloud registration, binding, info updates, unbinding, sending data points and music rhythm sync.
 * Every action except the flows and toJsonObject reports its outcome through a Result value.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.common.DataPointConfig
import com.gizwits.smart.sdk.light.GizMusicalRhythmData
import com.gizwits.smart.sdk.light.MusicalRhythmParseMode

import kotlin.Pair
import kotlin.Result
import kotlin.Unit

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

import unnamed.UnPackRegisterDeviceRes

interface GizDevice {
    val id: String
    val productKey: String
    val mac: String
    val deviceJob: Job
    val name: String
    val remark: String
    fun subscribeDataPointConfig(): StateFlow<DataPointConfig?>
    fun subscribeDeviceId(): StateFlow<String?>
    fun subscribeProductName(): StateFlow<String?>
    suspend fun register(): Result<UnPackRegisterDeviceRes>

    suspend fun bind(devAlias: String?, remark: String?): Result<Unit>

    suspend fun updateDeviceInfo(devAlias: String?, remark: String?): Result<Unit>

    suspend fun unBind(): Result<Unit>

    fun subscribeBoundState(): StateFlow<Boolean?>
    fun subscribeDevicePasscode(): StateFlow<String?>

    /**
     * Each pair maps a string key to the value to send, and the vararg lets several values go out
     * in one call.
     */
    suspend fun sendDp(vararg dps: Pair<String, Any>): Result<Unit>

    fun toJsonObject(): JSONObject

    /**
     * 开始律动同步
     *
     * 律动数据通过 [callback] 回调。
     *
     * @param sensitivity 灵敏度
     * @param mode 解析模式
     * @param callback Musical Rhythm Data Listener
     */
    suspend fun startMusicalRhythm(
        sensitivity: Int?,
        mode: MusicalRhythmParseMode?,
        callback: (GizMusicalRhythmData) -> Unit
    ): Result<Unit>

    /**
     * 终止音频识别
     */
    fun stopMusicalRhythm(): Result<Unit>
}
