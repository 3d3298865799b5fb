/*
 * Hands out sequence numbers from 1 to 31. When the count reaches max, 32, it wraps back to 1.
 */
package com.gizwits.smart.sdk.bluetooth.common

import androidx.annotation.Keep

/**
 * 序列
 */
@Keep
class SnManage: SnManageProtocol {
    override var sn:Int = 0
    override val max:Int
        get() = 32
    override fun getSnValue():Int {
        sn += 1
        if (sn >= max) {
            sn = 1
        }
        return sn
    }

}
