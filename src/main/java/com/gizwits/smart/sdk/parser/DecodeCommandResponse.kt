/*
 * Decode result that counts as success only with error code 0 and a non-null command.
 */
package com.gizwits.smart.sdk.parser

class DecodeCommandResponse(
    val errorCode: Int,
    val decodedCommand: String?
) {
    constructor(errorCode: Int) : this(errorCode, null)

    val isSuccess: Boolean
        get() = (this.errorCode == 0) && this.decodedCommand != null
}
