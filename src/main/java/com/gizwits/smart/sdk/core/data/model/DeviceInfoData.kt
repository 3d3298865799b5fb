/*
 * Describes a device's module and MCU hardware and software versions, protocol versions, product
 * key and hardware info, each as a mutable nullable property whose serialized name is set through
 * its getter.
 */
package com.gizwits.smart.sdk.core.data.model

import com.google.gson.annotations.SerializedName

/**
 * Any property may stay null when the device did not report it; implementers can be read and
 * updated through this interface alone.
 */
interface DeviceInfoData {
    /**
     * 模组硬件版本
     */
    @get:SerializedName("moduleHardVersion")
    var moduleHardVersion: String?

    /**
     * 模组软件版本
     */
    @get:SerializedName("moduleSoftVersion")
    var moduleSoftVersion: String?

    /**
     * MCU硬件版本
     */
    @get:SerializedName("mcuHardVersion")
    var mcuHardVersion: String?

    @get:SerializedName("mcuSoftVersion")
    var mcuSoftVersion: String?

    @get:SerializedName("protocolVersion")
    var protocolVersion: String?

    @get:SerializedName("serialPortProtocolVersion")
    var serialPortProtocolVersion: String?

    /**
     * 预留字段1
     */
    @get:SerializedName("reserve1")
    var reserve1: String?

    /**
     * 预留字段2
     */
    @get:SerializedName("reserve2")
    var reserve2: String?

    @get:SerializedName("productKey")
    var productKey: String?

    @get:SerializedName("hardwareInfo")
    var hardwareInfo: String?
}
