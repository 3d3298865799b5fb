/*
 * Lists the cmd_code values of V5 BLE frames. Most requests sit one code below their reply, such
 * as APP_BIND 0x0A and DEVICE_REPLY_BIND 0x0B, or CONFIG_WIFI_REQ 0x40 and CONFIG_WIFI_RES 0x41.
 */
package com.gizwits.smart.sdk.core.module.model

/**
 * V5 BLE transport command codes.
 */
enum class DeviceCommandConstantV5(
    /** cmd_code in V5 frame header */
    val commandCode: Int,
) {
    DEVICE_REPORT(0x01),
    APP_CTRL(0x02),
    DEVICE_REPLY(0x03),
    DEVICE_CTRL(0x04),
    APP_REPLY(0x05),

    APP_SEND_BLE_KEY(0x08),
    DEVICE_REPLY_BLE_KEY(0x09),

    APP_BIND(0x0A),
    DEVICE_REPLY_BIND(0x0B),

    /**
     * Has no paired code in this list.
     */
    ERROR_CMD(0x0F),

    APP_QUERY_OTA_INFO(0x20),
    REPLY_OTA_VERSION(0x21),
    APP_SEND_START_UPGRADE(0x22),
    REPLY_START_UPGRADE(0x23),
    REPORT_OTA_RECV_INFO(0x24),
    APP_SEND_OTA_COMPLETE(0x25),
    REPORT_OTA_RES(0x26),

    /// 配网独立 cmd_code。
    CONFIG_WIFI_REQ(0x40),
    CONFIG_WIFI_RES(0x41),
    CONFIG_WIFI_EVENT_RES(0x42),
}
