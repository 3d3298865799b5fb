package com.gizwits.smart.sdk.core.module.model

/**
 * Command codes exchanged with a device. commandCode is not unique: LOGIN_DEVICE and
 * LOGIN_DEVICE_V5 both carry 0x08, so a code alone cannot tell those two entries apart.
 * DEVICE_BINDING_STATE (0x010D) is the only code here that does not fit in one byte.
 */
enum class DeviceCommandConstant(val commandCode: Int) {
    /**
     * 配置设备连接的wifi cmd = 1
     */
    CONFIGURE_NETWORK(0x01),

    /**
     * 发现设备 (回复同DeviceCommandConstant<br></br>.DEVICE_BINDING_STATE 上报) cmd = 3
     */
    DISCOVERY_DEVICE(0x03),

    /**
     * 查询设备连接网络状态 cmd = 5
     */
    DISCOVERY_DEVICE_STATE(0x05),

    /**
     * 配置设备连接的cloud cmd = 6
     */
    BIND_DEVICE(0x06),

    /**
     * 登录设备(回复设备上报请求同DeviceRequestCommandType<br></br>.LOGIN_DEVICE_RES) cmd = 8
     */
    LOGIN_DEVICE(0x08),

    /**
     * 读取设备信息 cmd = 0x13(19)
     */
    READ_DEVICE_INFO(0x13),

    /**
     * 设备上报配置wifi状态 cmd = 25
     */
    CONFIGURE_NETWORK_STATE(0x19),

    /**
     * 读写设备数据点  data_format = 0x04, cmd = 0x90(144)
     */
    OLD_DATA_POINT(0x90),

    /**
     * 读写设备数据点  data_format = 0x05 cmd = 0x93(147)
     */
    NEW_DATA_POINT(0x93),

    /**
     * 设备断连通知app: cmd:0x92 eg:HEX:0000000d009280350500000000000000 <br></br>
     * HEX数据中的最后一个字节为:errcode ; 设备上报(错误码):<br></br>
     * 错误码定义:<br></br>
     * N0:非配网状态设备连接路由器，模组待机，MCU正常工作 <br></br>
     * N1:非配网状态设备连接路由器，模组待机，MCU停止工作,透传停止服务 <br></br>
     * N2:非配网状态路由器连接异常 <br></br>
     * N3:非配网状态cloud连接异常 <br></br>
     * N4:非配网网状态设备断开路由器，模组待机，MCU停止工作, 透传停止服务 <br></br>
     * F0:一键配置状态cloud连接异常 <br></br>
     * F1:AP配置状态cloud连接异常 <br></br>
     */
    CONNECTION_STATE(0x92),

    /**
     * 设备上报绑定状态: errcode = 0 设备未绑定任何用户 cmd = 0x010D errcode = 1 设备已被APP用户绑定 cmd =
     * 0x010D
     */
    DEVICE_BINDING_STATE(0x010D),

    /**
     * 重置设备，app请求设备重置：(暂时未制定入参名称，需跟设备具体对接并且模组自行实现)
     */
    RESET_REQ(0x61),

    /**
     * 重置设备，设备应答app的请求，恢复出厂设置：(正常处理，不要修改模组已实现的参数名称) 设备参数param1:(具体入参待定，暂时无法确定入参格式，需客户根据自身进行调整进行)
     */
    RESET_RES(0x62),

    /**
     * 重置路由密码: (具体入参：未定，需根据模组实际支持类型及代码进行处理)
     */
    SET_RESET_REQ(0x63),

    /**
     * 重置路由密码: (正常处理，不要修改模组已实现的参数名称)
     */
    SET_RESET_RES(0x64),

    /**
     * 登录设备(回复设备上报请求同DeviceRequestCommandType<br></br>.LOGIN_DEVICE_RES) cmd = 8<br></br>
     * a5 【  设备使用64长度的token作为SDK控制数据 】 【 64位token 】 eg:HEX:a5000180 40343163
     * 35326661343561326631663732333231423000000000000000000000000000000000000000000000000000000000000000000000
     *
     *
     * <br></br>
     * 实际上报的返回： HEX:0000042001 【最后一个字节00表示成功，其他为失败】 HEX(成功):00000420
     * 00 HEX(失败):00000420 05 errcode=5 SDK未收到设备回复或回复超时
     */
    LOGIN_DEVICE_V5(0x08)
    /**
     * Keep this semicolon if members are added after the entries, because Kotlin requires it
     * there.
     */
    ;

}
