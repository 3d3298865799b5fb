/*
 * Holds one bound device's identity, service endpoint, online flag, passcode and firmware versions
 * as an immutable value compared field by field.
 */
package com.gizwits.smart.sdk.core.data.model

/**
 * Every field defaults to empty or zero; only name is nullable, so it can be null as well as
 * empty.
 */
data class BoundDeviceProfile(
    val productName: String = "",
    val productKey: String = "",
    val mac: String = "",
    val sno: String = "",
    val name: String? = "",
    val remark:String = "",
    val isOnline: Boolean = false,
    val did: String = "",
    val serviceHost: String = "",
    val servicePort: Int = 0,
    val devicePasscode: String = "",
    val mcuSoftVer: String = "",
    val mcuHardVer: String = "",
    val moduleHardVer: String = "",
    val moduleSoftVer: String = ""
)
