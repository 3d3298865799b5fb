/*
 * Turns a device's mac and product key into a map or JSON text, writing nulls as empty strings.
 */
package com.gizwits.smart.sdk.log

import org.json.JSONObject

data class GizReportDevice(val mac: String?, val productKey: String?) {

    fun toDict(): Map<String, Any> {
        return mapOf("mac" to (mac ?: ""), "productKey" to (productKey ?: ""))
    }

    override fun toString(): String {
        return JSONObject(toDict()).toString()
    }
}
