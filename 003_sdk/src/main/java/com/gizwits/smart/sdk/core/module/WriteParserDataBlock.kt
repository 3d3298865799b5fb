/*
 * Sends the parser's packRawData bytes through the handler's writeData and waits for no reply.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.parser.BaseParser

private class WriteParserDataBlock(
    private val handler: GizBaseDeviceHandler,
    private val parser: BaseParser,
) {

    suspend fun execute() {
        handler.writeData(
            data = parser.packRawData
        )
    }
}
