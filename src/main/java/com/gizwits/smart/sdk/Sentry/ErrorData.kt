package com.gizwits.smart.sdk.Sentry

import com.google.gson.annotations.SerializedName

/**
 * One crash event as sent by [sendSentryError], in Sentry's event layout.
 */
data class ErrorData(
    @SerializedName("exception") val exception: Map<String, Any>,
    @SerializedName("level") val level: String,
    @SerializedName("event_id") val eventId: String,
    @SerializedName("release") val release: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("sdk") val sdk: Map<String, String>,
    @SerializedName("user") val user: Map<String, String>,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("environment") val environment: String,
    @SerializedName("contexts") val contexts: Map<String, Any>,
    @SerializedName("extra") val extra: Map<String, String?>
)
