/*
 * Declares the public contract for one device: its fixed identity, a job that owns its work, state
 * flows that callers observe for changing details, and suspend calls that report success or
 * failure as a Result.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.common.DataPointConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

interface GizDevice {

    val id: String

    val mac: String

    val productKey: String

    /**
     * Job that owns the device's coroutines; in GizDeviceManager it is created under the manager's
     * job.
     */
    val deviceJob: Job

    fun subscribeProductName(): StateFlow<String>

    fun subscribeDeviceId(): StateFlow<String>

    fun subscribeDevicePasscode(): StateFlow<String>

    fun subscribeDataPointConfig(): StateFlow<DataPointConfig?>

    fun subscribeBoundState(): StateFlow<Boolean>

    suspend fun bind(devAlias: String?, remark: String?): Result<Unit>

    suspend fun unBind(): Result<Unit>

    suspend fun updateDeviceInfo(devAlias: String?, remark: String?): Result<Unit>

    suspend fun register(): Result<Unit>

    fun toJsonObject(): JSONObject

}
