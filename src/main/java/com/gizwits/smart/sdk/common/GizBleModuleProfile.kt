/*
 * Describes a scanned Bluetooth LE module: the Android context and scan result, plus flags for
 * protocol, authentication, configuration, Bluetooth type and version, OTA and fuzzy
 * configuration. isSame compares two profiles by those flags alone.
 */
package com.gizwits.smart.sdk.common

import android.bluetooth.le.ScanResult
import android.content.Context

import com.google.gson.annotations.SerializedName

/**
 * These defaults apply only to omitted arguments, and the BLE4 default here differs from the BLE42
 * fallback in BlueToothVersion.fromInt.
 */
class GizBleModuleProfile(
    val context: Context,

    var scanResult: ScanResult,

    /**
     * 表示模组协议版本。
     */

    @SerializedName("protocolVersion")
    val protocolVersion: GizProtocolVersionEnum = GizProtocolVersionEnum.V2,

    /**
     * 表示设备是否需要authentication，默认为不需要false。
     */
    @SerializedName("requiresAuthentication")
    val requiresAuthentication: Boolean = false,

    /**
     * 表示设备authentication method，默认为ONE_PRODUCT_KEY。
     */
    @SerializedName("authenticationMethod")
    val authenticationMethod: AuthenticationMethodEnum = AuthenticationMethodEnum.ONE_PRODUCT_KEY,

    /**
     * 表示模组是否已配网
     */
    @SerializedName("configured")
    var configured: Boolean = false,

    /**
     * 8表示mesh， 9表示beacon， 10表示voice， 11表示GATT。
     */
    @SerializedName("blueToothType")
    var blueToothType: BlueToothType = BlueToothType.GATT,

    /**
     * 0表示BLE 4.0，1表示BLE 4.2，2表示BLE5.0
     */
    @SerializedName("blueToothVersion")
    val blueToothVersion: BlueToothVersion = BlueToothVersion.BLE4,

    /**
     * OTA功能标志位
     */
    @SerializedName("supportOTA")
    var supportOTA: Boolean = false,

    /**
     * 蓝牙模糊配网标志位
     */
    @SerializedName("supportFuzzyConfig")
    var supportFuzzyConfig: Boolean = false
) {
    /**
     * Set for modules that are not standard Gizwits modules; null for the standard ones.
     */
    var bleModuleVariant: GizBleModuleVariant? = null

    /**
     * Returns true only when all eight flag fields match and false for null. Context, scanResult
     * and bleModuleVariant are ignored, so profiles from different scan results can still match.
     */
    fun isSame(newProfile: GizBleModuleProfile?): Boolean {
        if (newProfile == null) return false

        // The chain is true as soon as any field differs, so if only supportOTA differs the result
        // is false.
        return !(this.protocolVersion != newProfile.protocolVersion
                || this.requiresAuthentication != newProfile.requiresAuthentication
                || this.authenticationMethod != newProfile.authenticationMethod
                || this.configured != newProfile.configured || this.blueToothType != newProfile.blueToothType
                || this.blueToothVersion != newProfile.blueToothVersion
                || this.supportOTA != newProfile.supportOTA
                || this.supportFuzzyConfig != newProfile.supportFuzzyConfig)
    }
}
