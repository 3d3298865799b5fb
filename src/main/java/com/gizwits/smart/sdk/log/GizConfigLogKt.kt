/*
 * Provides helpers for the log code: building OkHttp Headers from a string map and reading the
 * current time in seconds.
 */
@file:JvmName("GizConfigLogKt")

package com.gizwits.smart.sdk.log

import okhttp3.Headers

internal fun headersOf(map: Map<String, String>): Headers {
    val builder = Headers.Builder()
    // Each map entry becomes one header, added in the map's iteration order.
    map.forEach { (key, value) -> builder.add(key, value) }
    return builder.build()
}

// Current Unix time in seconds
internal fun getTimestamp(): Int  = (System.currentTimeMillis() / 1000).toInt()
