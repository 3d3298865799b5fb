/*
 * Holds scaling and bounds for a numeric data point; ratio defaults to 1.0, and addition, max and
 * min default to 0.0 when absent.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

class DataPointIntSpecification {
    @SerializedName("addition")
    var addition: Double = 0.0
        private set

    @SerializedName("ratio")
    val ratio: Double = 1.0

    @SerializedName("max")
    var maxCount: Double = 0.0
        private set

    @SerializedName("min")
    var minCount: Double = 0.0
        private set
}
