package com.gizwits.smart.sdk.core.network.util

import com.gizwits.smart.sdk.extend.maskHalfString
import okhttp3.Request
import okio.Buffer
import org.json.JSONObject

object CurlLogger {

    fun toCurl(request: Request): String {

        val builder = StringBuilder()

        builder.append("curl -X ${request.method} \\")
        builder.append(System.lineSeparator())

        builder.append("  \"${request.url}\" \\")
        builder.append(System.lineSeparator())

        val headers = request.headers
        for (i in 0 until headers.size) {
            val name = headers.name(i)
            val value = headers.value(i)

// 判断是否是敏感字段
            val isSensitive =
                name.contains("authorization", true) || name.contains("token", true)

            // Values of headers whose name contains "authorization" or "token", ignoring case, go
            // through maskHalfString before being printed.
            val finalValue = if (isSensitive) value.maskHalfString() else value
            builder.append("  -H \"$name: $finalValue\"")

            // The last header gets no trailing backslash, so the command still ends cleanly when
            // there is no body.
            if (i < headers.size - 1) {
                builder.append(" \\")
                builder.append(System.lineSeparator())
            }
        }

// ===== body（如果有） =====
        val requestBody = request.body
        if (requestBody != null) {

            // If the body cannot be written out, the -d line is dropped and the rest of the
            // command is still returned.
            try {
                // 将 body 写入缓冲区
                val buffer = Buffer()
                requestBody.writeTo(buffer)

                val bodyStr = buffer.readUtf8()

                builder.append("  -d '${formatJson(bodyStr)}'")
                builder.append(System.lineSeparator())
            } catch (_: Exception) {
                // 无法读取 body 时忽略
            }
        }

        // trimEnd drops the line separator left after the -d line; with no header and no body, the
        // URL line's trailing backslash goes too.
        return builder.toString().trimEnd().removeSuffix(" \\")
    }

    /**
     * 非侵入式的 JSON 美化，不依赖 Gson/Moshi。
     * 若 body 不是 JSON，原样输出。
     */
    private fun formatJson(raw: String): String {
        return try {
            // Anything that is not a JSON object, such as a JSON array or form data, makes
            // JSONObject throw and is printed unchanged.
            val json = JSONObject(raw)
            json.toString(2)  // pretty print
        } catch (e: Exception) {
            raw
        }
    }
}
