/*
 * Base for NEW_DATA_POINT (0x93) requests carrying an encoded data payload; without an explicit
 * sn, each request takes the next value of a shared counter.
 */
package com.gizwits.smart.sdk.core.module.model

import com.google.gson.annotations.SerializedName

abstract class DataPointRequestCommand(encodedDataPoint: String, serialNumberParam: Int = SN) : DeviceRequestCommand(DeviceCommandConstant.NEW_DATA_POINT, serialNumberParam) {

    @SerializedName("data")
    internal val data = encodedDataPoint

    companion object {
        @Volatile
        internal var serialNumber = 0
        internal val SN: Int
            /**
             * Post-increment: the first call gives 0, the next 1, and so on.
             */
            @Synchronized
            get() = serialNumber++
    }
}
