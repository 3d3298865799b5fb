/*
 * Contract for sequence-number sources exposing current value, bound, next value.
 */
package com.gizwits.smart.sdk.common

internal interface SnManageProtocol {

    val sn: Int

    val max: Int

    fun getSnValue(): Int
}
