package com.gizwits.smart.sdk.ota

/**
 * 固件的升级类型
 */
enum class GizOTAFirmwareType(val value: String) {

    /**
     * 模块固件
     */
    Module("Module"),

    /**
     * 单片机固件
     */
    MCU("MCU"),
}
