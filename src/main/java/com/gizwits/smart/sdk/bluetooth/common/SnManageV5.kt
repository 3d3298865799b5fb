package com.gizwits.smart.sdk.bluetooth.common

/**
 * V5 帧序列号: 帧头 sn 只占 5 位, 每次取值在 1..31 间循环 (见 SnManage)
 */
internal class SnManageV5 {
    private val snManage = SnManage()

    val snValue: Int
        get() = snManage.getSnValue()
}
