/*
 * Encode result that succeeds only when the error code is 0 and data point bytes exist.
 */
package com.gizwits.smart.sdk.parser

class EncodeDataPointResponse(
    val errorCode: Int,
    val encodedDataPoint: ByteArray?
) {
    constructor(errorCode: Int) : this(errorCode, null)

    val isSuccess: Boolean
        get() = (this.errorCode == 0) && this.encodedDataPoint != null
}
