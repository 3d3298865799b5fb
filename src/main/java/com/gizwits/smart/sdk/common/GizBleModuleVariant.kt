package com.gizwits.smart.sdk.common

/**
 * A BLE module build that differs from the standard Gizwits module; CHINA_MOBILE_AIJIA marks the
 * China Mobile (CMB) modules found by their advertised name.
 */
enum class GizBleModuleVariant {
    CHINA_MOBILE_AIJIA,
}
