package com.gizwits.smart.sdk.ota

/**
 * 升级流程状态
 */
enum class OTAEvent(val value: String) {
    /**
     * 检查设备固件信息
     */
    GizOTAEventCheckingDeviceVersion("GizOTAEventCheckingDeviceVersion"),

    /**
     * 下载固件
     */
    GizOTAEventDownloading("GizOTAEventDownloading"),

    /**
     * 升级传输
     */
    GizOTAEventTransferring("GizOTAEventTransferring"),

    /**
     * 升级固件检验
     */
    GizOTAEventVerification("GizOTAEventVerification"),

    /**
     * 升级完成
     */
    GizOTAEventFinish("GizOTAEventFinish"),
}
