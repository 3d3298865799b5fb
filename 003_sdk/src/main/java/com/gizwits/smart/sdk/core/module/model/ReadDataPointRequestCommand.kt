package com.gizwits.smart.sdk.core.module.model

/**
 * Sent as NEW_DATA_POINT, with sn taken from the shared counter.
 */
class ReadDataPointRequestCommand(encodedDataPoint: String, serialNumberParam: Int) : DataPointRequestCommand(encodedDataPoint)
