/*
 * Reads a zero-terminated string from the front of the input, passes it to onUnpack and returns
 * only the bytes after the terminator.
 */
package com.gizwits.smart.sdk.parser

import com.gizwits.smart.sdk.exception.GizParseException
import java.nio.charset.Charset

class UnpackAsStringUntilNullLambda(
    private val maxSize: Int,
    private val onUnpack: (String) -> Unit
) : Function1<ByteArray, ByteArray> {
    override fun invoke(p1: ByteArray): ByteArray {
        // maxSize is only checked to be positive here.
        if (maxSize <= 0) {
            throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }

        // 如果数组为空，返回空字符串，不消耗数据
        if (p1.isEmpty()) {
            onUnpack("")
            return p1
        }

        // 查找第一个 0 字节
        val nullIndex = p1.indexOf(0)
        // Non-empty input with no zero byte throws instead of consuming everything.
        if (nullIndex < 0) {
            throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }

        // 提取字符串并跳过终止符 0
        val text = p1.copyOf(nullIndex)
        onUnpack(String(text, Charset.defaultCharset()))
        // For [0x41, 0x42, 0, 0x43] the text comes from the first two bytes and the result is
        // [0x43].
        return p1.copyOfRange(nullIndex + 1, p1.size)
    }
}
