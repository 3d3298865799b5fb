/*
 * Contract for a sequence source: the current value, its limit and the call that advances it.
 */
package com.gizwits.smart.sdk.bluetooth.common

interface SnManageProtocol {
    val sn: Int
    val max: Int

    fun getSnValue(): Int
}
