/*
 * Reads a fixed-length string from the front of a byte array, passes it to onUnpack and returns
 * the rest for the next step.
 */
package com.gizwits.smart.sdk.parser

import com.gizwits.smart.sdk.exception.GizParseException
import java.nio.charset.Charset

class UnpackAsStringLambda(
    private val size: Int,
    private val onUnpack: (String) -> Unit
) : Function1<ByteArray, ByteArray> {
    override fun invoke(p1: ByteArray): ByteArray {
        // Too short an input throws before onUnpack runs; size 4 on 3 bytes fails.
        if (p1.size < size) {
            throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        val text = p1.copyOf(size)
        onUnpack(String(text, Charset.defaultCharset()))
        return p1.copyOfRange(size, p1.size)
    }
}
