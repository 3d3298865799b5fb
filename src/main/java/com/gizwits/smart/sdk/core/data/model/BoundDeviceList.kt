package com.gizwits.smart.sdk.core.data.model

//已绑定设备列表
data class BoundDeviceList(
    val boundDeviceList: List<BoundDeviceProfile> = emptyList()
)
