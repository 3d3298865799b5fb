/*
 * Turns a loosely typed response code into an Int.
 */
package com.gizwits.smart.sdk.core.network.retrofit.interceptor

internal fun parseOpenApiResponseCode(code: Any?, errorCode: Any?): Int? {
    // A non-null code wins over errorCode; for example, "abc" gives null and 12.7 truncates to 12.
    return when (val value = code ?: errorCode) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }
}
