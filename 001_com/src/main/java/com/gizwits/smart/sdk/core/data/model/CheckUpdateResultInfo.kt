/*
 * Holds an update check's download URL, soft and hard versions, and current soft version, all
 * reassignable.
 */
package com.gizwits.smart.sdk.core.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only currentSoftVersion has a default, empty.
 */
data class CheckUpdateResultInfo(
    @get:SerializedName("downloadUrl")
    var downloadUrl: String,
    @get:SerializedName("softVersion")
    var softVersion: String,
    @get:SerializedName("hardVersion")
    var hardVersion: String,
    @get:SerializedName("currentSoftVersion")
    var currentSoftVersion: String = ""
)
