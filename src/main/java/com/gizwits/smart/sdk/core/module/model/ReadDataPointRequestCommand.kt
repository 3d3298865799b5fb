package com.gizwits.smart.sdk.core.module.model

/**
 * Sent as NEW_DATA_POINT with the given sn, the one its reply is decoded with.
 */
class ReadDataPointRequestCommand(encodedDataPoint: String, serialNumberParam: Int) : DataPointRequestCommand(encodedDataPoint, serialNumberParam)
