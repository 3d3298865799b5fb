/*
 * Issues sequence numbers 1, 2, 3…; reaching Int.MAX_VALUE resets to 1, so max is never returned.
 */
package com.gizwits.smart.sdk.common

internal class SnManage : SnManageProtocol {

    override var sn: Int = 0

    override fun getSnValue(): Int {
        sn += 1 // 先自增

        // 数值从 1 开始
        if (sn >= max) { // Int 最大值
            sn = 1
        }

        return sn
    }

    override val max: Int
        get() = Int.MAX_VALUE
}
