/*
 * Checks that the input starts with exactly the bytes of src and returns what follows; shorter
 * input or any mismatch throws.
 */
package com.gizwits.smart.sdk.parser

import com.gizwits.smart.sdk.exception.GizParseException

class UnpackEqualBytesLambda(
    private val src: ByteArray
) : Function1<ByteArray, ByteArray> {
    override fun invoke(p1: ByteArray): ByteArray {
        if (p1.size < src.size) {
            throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        // For src [1, 2], input [1, 2, 9] returns [9], while [1, 3, 9] throws.
        val prefix = p1.copyOf(src.size)
        if (prefix.contentEquals(src)) {
            return p1.copyOfRange(src.size, p1.size)
        }
        throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
    }
}
