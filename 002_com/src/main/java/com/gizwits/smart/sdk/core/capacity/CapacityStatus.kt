/*
 * Connection states of a capability; toInt maps them to 0, 1 and 2 in declaration order.
 */
package com.gizwits.smart.sdk.core.capacity

enum class CapacityStatus{
    OFFLINE,//离线状态
    ONLINE,//局域网内，需要登录
    ONLINE_CONTROLLABLE;//已登录可控


    fun toInt(): Int {
        return when (this) {
            OFFLINE -> 0
            ONLINE -> 1
            ONLINE_CONTROLLABLE -> 2
        }
    }
}
