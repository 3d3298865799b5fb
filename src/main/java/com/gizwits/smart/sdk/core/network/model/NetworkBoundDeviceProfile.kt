/*
 * Gson model of one bound device from the server, with each property read from the JSON key in its
 * @SerializedName (did becomes deviceId); remark, deviceId and onlineStatus are nullable and get
 * fallback values when converted to BoundDeviceProfile.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkBoundDeviceProfile constructor(
    @SerializedName("city")
    val city: String? = "",
    @SerializedName("country")
    val country: String? = "",
    @SerializedName("province")
    val province: String? = "",
    @SerializedName("remark")
    val remark: String? = "",
    @SerializedName("name")
    val name: String? = "",
    @SerializedName("productKey")
    val productKey: String = "",
    @SerializedName("mac")
    val mac: String = "",
    @SerializedName("sno")
    val sno: String = "",
    @SerializedName("did")
    val deviceId: String? = "",
    @SerializedName("onlineStatus")
    val onlineStatus: Int? = 0,
    @SerializedName("mqttInfo")
    val mqttInfo: MQTTInfo
)
