/*
 * Holds a device's brand, model, system version and platform, and exposes them as a string-keyed
 * map through toDict.
 */
package com.gizwits.smart.sdk.log

data class MobileInfo(
    val brand: String,
    val model: String,
    val systemVersion: String,
    val platform: String)
{
    fun toDict(): Map<String, Any> {
        return mapOf(
            "brand" to brand,
            "model" to model,
            "systemVersion" to systemVersion,
            "platform" to platform,
        )
    }
}
