/*
 * Decode result that succeeds only when the error code is 0 and a data point is present.
 */
package com.gizwits.smart.sdk.parser

class DecodeDataPointResponse(
    val errorCode: Int,
    val decodedDataPoint: String?
) {
    constructor(errorCode: Int) : this(errorCode, null)

    val isSuccess: Boolean
        get() = (this.errorCode == 0) && this.decodedDataPoint != null
}
