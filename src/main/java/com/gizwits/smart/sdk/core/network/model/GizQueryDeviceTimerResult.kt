/*
 * Top-level timer query response; data is nullable and wraps the records.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class GizQueryDeviceTimerResult(@SerializedName("data") val data: GizQueryDeviceTimerResultData?)
