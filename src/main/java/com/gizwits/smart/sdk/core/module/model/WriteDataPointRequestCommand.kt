/*
 * Data-point write; each construction takes its sn from the shared counter.
 */
package com.gizwits.smart.sdk.core.module.model

class WriteDataPointRequestCommand(encodedDataPoint: String) : DataPointRequestCommand(encodedDataPoint)
