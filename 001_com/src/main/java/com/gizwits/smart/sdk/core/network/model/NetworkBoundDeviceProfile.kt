/*
 * Holds one device's details, with Gson mapping JSON keys onto fields: dev_alias into name, did
 * into deviceId, host and port into serviceHost and servicePort.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin gives the class a no-argument constructor; Gson builds
 * it through that, and keys missing from the JSON keep empty strings, false or 0. Only the four
 * version fields are nullable.
 */
data class NetworkBoundDeviceProfile(

        /** 产品名 */
        @SerializedName("product_name") val productName: String = "",
        /** 备注 */
        @SerializedName("remark") val remark: String = "",
        /** 设备昵称 */
        @SerializedName("dev_alias") val name: String = "",
        @SerializedName("product_key") val productKey: String = "",
        @SerializedName("mac") val mac: String = "",
        /** 是否在线 */
        @SerializedName("is_online") val isOnline: Boolean = false,
        /** 设备自带did */
        @SerializedName("did") val deviceId: String = "",
        /** 设备自带host */
        @SerializedName("host") val serviceHost: String = "",
        /** 设备自带port */
        @SerializedName("port") val servicePort: Int = 0,
        /** 设备自带passcode */
        @SerializedName("passcode") val devicePasscode: String = "",
        @SerializedName("mcu_soft_version") val mcuSoftVersion: String? = "",
        @SerializedName("mcu_hard_version") val mcuHardVersion: String? = "",
        @SerializedName("wifi_soft_version") val wifiSoftVersion: String? = "",
        @SerializedName("wifi_hard_version") val wifiHardVersion: String? = ""
)
