/*
 * Holds one bound device's product, identity, connection and firmware details as an immutable
 * value, with defaults for every field.
 */
package com.gizwits.smart.sdk.core.data.model

/**
 * Only name is nullable; other strings default to empty and servicePort to zero.
 */
data class BoundDeviceProfile(
    val productName: String = "",
    val productKey: String = "",
    val mac: String = "",
    val name: String? = "",
    val remark: String = "",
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
