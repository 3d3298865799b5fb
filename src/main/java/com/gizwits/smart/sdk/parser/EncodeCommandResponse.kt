/*
 * Encode result that counts as success only with error code 0 and non-null command bytes.
 */
package com.gizwits.smart.sdk.parser

class EncodeCommandResponse(
    val errorCode: Int,
    val encodedCommand: ByteArray?
) {
    constructor(errorCode: Int) : this(errorCode, null)

    val isSuccess: Boolean
        get() = (this.errorCode == 0) && this.encodedCommand != null
}
