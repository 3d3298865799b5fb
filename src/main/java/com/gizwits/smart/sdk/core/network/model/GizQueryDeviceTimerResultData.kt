/*
 * Holds the nullable list of timer records from a query.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class GizQueryDeviceTimerResultData(@SerializedName("records") val records: List<GizDeviceLocalTimerApiItem>?)
