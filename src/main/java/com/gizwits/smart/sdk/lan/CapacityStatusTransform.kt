package com.gizwits.smart.sdk.lan

import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

class CapacityStatusTransform(private val retryStream: MutableSharedFlow<Unit>) {
    /**
     *
     * @param discoverTime Long? 发现时间，为 null 时判定为离线
     * @param collector FlowCollector<CapacityStatus>
     */
    suspend fun transform(collector: FlowCollector<CapacityStatus>, discoverTime: Long?, isModuleLogin: Boolean, retry: Unit) {
        // A null time emits OFFLINE and returns without scheduling another check.
        if(discoverTime == null){
            collector.emit(CapacityStatus.OFFLINE)
            return
        }

        // Age of the last discovery. At 1200 ms the status is online and the retry fires after
        // 3800 ms. At 5000 ms or more it is offline until the next report changes discoverTime.
        val discoverAge = System.currentTimeMillis() - discoverTime
        val isOnline = discoverAge < GizLanBaseDeviceHandler.LAN_LIVE_THRESHOLD_IN_MILLIS
        // 是否在线
        if (isOnline){
            // 是否可控
            if(isModuleLogin){
                collector.emit(CapacityStatus.ONLINE_CONTROLLABLE)
            }else{
                collector.emit(CapacityStatus.ONLINE)
            }
        }else{
            collector.emit(CapacityStatus.OFFLINE)
            return
        }

        // 签发下一轮判断
        delay(GizLanBaseDeviceHandler.LAN_LIVE_THRESHOLD_IN_MILLIS - discoverAge)
        retryStream.emit(Unit)
    }
}
