/*
 * Immutable snapshot of a device's identity, online state and local TCP service address; all
 * fields have defaults, so a no-argument profile is empty.
 */
package com.gizwits.smart.sdk.core.data.model

data class DeviceProfile(
    val productName: String = "",
    val productKey: String = "",
    val mac: String = "",
    /**
     * 设备是否在线
     */
    val isOnline: Boolean = false,
    val deviceId: String = "",
    /**
     * 设备本地TCP服务的IP
     */
    val serviceHost: String = "",
    /**
     * 设备本地TCP服务的端口号
     */
    val servicePort: Int = 0,
    /**
     * 设备本地TCP服务的验证码
     */
    val devicePasscode: String = "",
)
