package com.gizwits.smart.sdk.core.module.model

/**
 * Declaration order is not numeric: CONNECTION_STATE (146) follows NEW_DATA_POINT (147), and
 * DEVICE_BINDING_STATE is 0x010D (269). Look codes up by commandCode, not ordinal.
 */
enum class DeviceCommandConstant(
    /** 命令码，对应设备通信中的 CMD 字段 */
    val commandCode: Int
) {
    /** 配网命令 */
    CONFIGURE_NETWORK(1),

    /** 搜索设备命令 */
    DISCOVERY_DEVICE(3),

    /** 设备服务状态通知 */
    DISCOVERY_DEVICE_STATE(5),

    /** 绑定设备命令 */
    BIND_DEVICE(6),

    /** 设备登录命令 */
    LOGIN_DEVICE(8),

    /** 读取设备信息命令 */
    READ_DEVICE_INFO(19),

    /** 配网状态上报命令 */
    CONFIGURE_NETWORK_STATE(25),

    /** 旧版实时数据（Raw 数据流）上报 */
    OLD_DATA_POINT(144),

    /** 新版实时数据（Data Points）上报 */
    NEW_DATA_POINT(147),

    /** 设备连接状态、绑定关系通知 */
    CONNECTION_STATE(146),

    /** 设备绑定状态通知 */
    DEVICE_BINDING_STATE(0x010D),

    /** 设备重置响应 */
    RESET_RES(98),

    /** 设备重置设置请求 */
    SET_RESET_REQ(99),

    /** 设备重置设置响应 */
    SET_RESET_RES(100);
}
