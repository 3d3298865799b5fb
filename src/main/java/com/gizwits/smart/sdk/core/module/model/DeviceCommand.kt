/*
 * Common base serialized as cmd and sn; both are fixed at construction, and neither has a setter.
 */
package com.gizwits.smart.sdk.core.module.model

import com.google.gson.annotations.SerializedName

abstract class DeviceCommand(commandCodeParam: Int, serialNumberParam: Int) {


    /**
     * 命令码
     */
    @SerializedName("cmd")
    val commandCode = commandCodeParam

    /**
     * 序列号
     */
    @SerializedName("sn")
    val serialNumber = serialNumberParam

}
