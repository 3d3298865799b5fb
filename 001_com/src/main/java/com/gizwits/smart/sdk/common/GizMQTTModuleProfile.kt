/*
 * Holds one device's MQTT-facing identity, address, online flag, protocol version and firmware
 * versions, with Gson names on the annotated fields; isSame checks whether another profile matches
 * this one in every field except name and remark.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

/**
 * Only isOnline is mutable. protocolVersion has a default but comes before parameters without one,
 * so Kotlin callers who skip it must pass the later arguments by name.
 */
data class GizMQTTModuleProfile (
    /**
     * 设备did, 设备的唯一标识
     */
    @SerializedName("did")
    val did: String,
    /**
     * 设备名称
     */
    @SerializedName("name")
    val name: String,
    /**
     * 设备备注
     */
    @SerializedName("remark")
    val remark: String,
    /**
     * 设备的mac地址
     */
    @SerializedName("mac")
    val mac: String,
    /*
     * 设备的主机域名地址
     */
    @SerializedName("serviceHost")
    val serviceHost: String,
    /**
     * 设备在线状态
     */
    @SerializedName("isOnline")
    var isOnline: Boolean,
    /*
     * 设备连接端口
     */
    @SerializedName("servicePort")
    val servicePort: Int,

    /*
     * 协议版本
     */
    @SerializedName("protocolVersion")
    val protocolVersion: GizProtocolVersionEnum = GizProtocolVersionEnum.V2,

    val mcuHardVer: String,

    val mcuSoftVer: String,

    val moduleHardVer: String,
    
    val moduleSoftVer: String,
) {

    /**
     * The generated equals includes name and remark, but this check ignores them, so profiles
     * differing only there count as the same. A null argument yields false.
     */
    fun isSame(newProfile: GizMQTTModuleProfile?): Boolean{
        return if (newProfile == null)
            false
        else {
            return (this.protocolVersion == newProfile.protocolVersion
                    && this.did == newProfile.did
                    && this.mac == newProfile.mac
                    && this.serviceHost == newProfile.serviceHost
                    && this.isOnline == newProfile.isOnline
                    && this.servicePort == newProfile.servicePort
                    && this.mcuHardVer == newProfile.mcuHardVer
                    && this.mcuSoftVer == newProfile.mcuSoftVer
                    && this.moduleHardVer == newProfile.moduleHardVer
                    && this.moduleSoftVer == newProfile.moduleSoftVer)
        }
    }
}
