/*
 * Describes a cloud-connected module: its identifiers, name, remark, service host and port, online
 * flag, protocol version (V2 by default), and MCU and module hardware and software versions.
 * isOnline is the only mutable field, so the online state can be updated in place without copying
 * the profile.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

data class GizMQTTModuleProfile (
    @SerializedName("did")
    val did: String?,
    @SerializedName("mac")
    val mac: String,
    @SerializedName("sno")
    val sno: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("remark")
    val remark: String,
    @SerializedName("serviceHost")
    val serviceHost: String,
    @SerializedName("isOnline")
    var isOnline: Boolean,
    @SerializedName("servicePort")
    val servicePort: Int,
    @SerializedName("protocolVersion")
    val protocolVersion: GizProtocolVersionEnum = GizProtocolVersionEnum.V2,
    val mcuHardVer: String,
    val mcuSoftVer: String,
    val moduleHardVer: String,
    val moduleSoftVer: String,
) {
    /**
     * Returns false for null. Otherwise it compares protocol version, sno, mac, host, port, online
     * flag and the four version strings. It skips did, name and remark, so a renamed device still
     * counts as the same, while data-class equals would report a difference.
     */
    fun isSame(newProfile: GizMQTTModuleProfile?): Boolean {
        newProfile ?: return false
        if (protocolVersion != newProfile.protocolVersion) return false
        if (sno != newProfile.sno) return false
        if (mac != newProfile.mac) return false
        if (serviceHost != newProfile.serviceHost) return false
        if (servicePort != newProfile.servicePort) return false
        if (isOnline != newProfile.isOnline) return false
        if (mcuHardVer != newProfile.mcuHardVer) return false
        if (mcuSoftVer != newProfile.mcuSoftVer) return false
        if (moduleHardVer != newProfile.moduleHardVer) return false
        if (moduleSoftVer != newProfile.moduleSoftVer) return false
        return true
    }
}
