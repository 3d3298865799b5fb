/*
 * Describes a module found on the local network by its address, with a timestamp and a protocol
 * version that defaults to V2.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName
import java.util.Date

data class GizLanModuleProfile (
    @SerializedName("address")
    val address: String,
    @SerializedName("date")
    val date: Date,
    @SerializedName("protocolVersion")
    val protocolVersion: GizProtocolVersionEnum = GizProtocolVersionEnum.V2,
) {
    /**
     * Compares only protocol version and address and ignores date, so two sightings at different
     * times count as the same. A null profile gives false.
     */
    fun isSame(newProfile: GizLanModuleProfile?): Boolean {
        newProfile ?: return false
        if (protocolVersion != newProfile.protocolVersion) return false
        if (address != newProfile.address) return false
        return true
    }
}
