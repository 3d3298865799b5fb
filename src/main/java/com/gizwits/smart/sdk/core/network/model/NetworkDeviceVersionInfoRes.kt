/*
 * Holds a device's firmware version details as Gson decodes them from JSON. It keeps separate
 * hardware and software versions for the MCU and for the module, plus a serial number and a
 * modification time.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkDeviceVersionInfoRes(
    /**
     * 硬件版本
     */
    @SerializedName("mcuHardVersion")
    val mcuHardVersion: String,
    /**
     * 软件版本
     */
    @SerializedName("mcuSoftVersion")
    val mcuSoftVersion: String,
    /**
     * 模块硬件版本
     */
    @SerializedName("modHardVersion")
    val moduleHardVersion: String,
    /**
     * 模块软件版本
     */
    @SerializedName("modSoftVersion")
    val moduleSoftVersion: String,
    /**
     * SN
     */
    @SerializedName("sno")
    val sno: String,
    /**
     * 修改时间
     */
    @SerializedName("utime")
    val utime: String
)
