/*
 * Holds the SDK version and app ID and turns them into a map keyed by the same property names.
 */
package com.gizwits.smart.sdk.log

data class AppInfo(
        val gizwitsSdkVersion: String,
        val appID: String) {

    fun toDict(): Map<String, Any> {
        return mapOf(
                "gizwitsSdkVersion" to gizwitsSdkVersion,
                "appID" to appID
        )
    }
}
