/*
 * Holds a timer in the form shown on the device: one flag per day, a local date and time string,
 * and decoded data point values in attr. It is built by
 * GizDeviceLocalTimerApiItem.toGizDeviceLocalTimerItem.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class GizDeviceLocalTimerItem(
    @SerializedName("ctime") val ctime: String, // 创建时间
    @SerializedName("id") val id: Int, // 定时任务的编号
    @SerializedName("open") val open: Boolean, // 开关状态
    @SerializedName("taskId") val taskId: Int, // 任务编号
    @SerializedName("repeat") val repeat: MutableList<Int>, // 重复模式 | 天
    @SerializedName("date") val date: String, // 2024-09-08 | 日期
    @SerializedName("time") val time: String, // 17:46 | 时间
    @SerializedName("syncStatus") val syncStatus: GizTimerSyncStatus, // 定时器同步状态
    @SerializedName("attr") val attr: JsonObject, // 属性
)
