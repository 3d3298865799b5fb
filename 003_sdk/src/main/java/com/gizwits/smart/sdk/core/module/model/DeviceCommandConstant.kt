/*
 * Enumerates the command codes that request models send in their cmd field; DeviceRequestCommand
 * reads commandCode from whichever constant it is given.
 */
package com.gizwits.smart.sdk.core.module.model

enum class DeviceCommandConstant(val commandCode: Int) {
    /**
     * 配置设备联网，将设备连接上家中的AP
     */
    CONFIGURE_NETWORK(0x01),

    /**
     * 发现设备
     */
    DISCOVERY_DEVICE(0x03),

    /**
     * 设备发现 状态上报
     */
    DISCOVERY_DEVICE_STATE(0x05),

    /**
     * 绑定设备
     */
    BIND_DEVICE(0x06),

    /**
     * 登录设备
     */
    LOGIN_DEVICE(0x08),

    /**
     * 读取设备的硬件版本、软件版本
     */
    READ_DEVICE_INFO(0x13),

    /**
     * 模组联网状态 状态上报
     */
    CONFIGURE_NETWORK_STATE(0x19),


    /**
     * 读写旧数据端点
     */
    OLD_DATA_POINT(0x90),

    /**
     * 读写新数据端点
     */
    NEW_DATA_POINT(0x93),


    /**
     * 模组在线状态 状态上报
     */
    CONNECTION_STATE(0x92),

    /**
     * 设备绑定状态 状态上报
     */
    DEVICE_BINDING_STATE(0x10D),


    RESET_REQ(0x61),
    RESET_RES(0x62),
    SET_RESET_REQ(0x63),
    SET_RESET_RES(0x64),
    /**
     * Shares code 0x08 with LOGIN_DEVICE, so a lookup by commandCode alone cannot tell the two
     * apart.
     */
    LOGIN_DEVICE_V5(0x08),

}
