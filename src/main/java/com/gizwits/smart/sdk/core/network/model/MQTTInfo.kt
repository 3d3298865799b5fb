/*
 * Gson model for an MQTT cluster. Because every parameter has a default, missing JSON fields keep
 * them, while explicit nulls come through as null.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class MQTTInfo(
    @SerializedName("clusterAddress")
    val clusterAddress: String? = "",
    @SerializedName("clusterMqttPort")
    val clusterMqttPort: Int? = 0,
    @SerializedName("clusterName")
    val clusterName: String? = "",
    @SerializedName("id")
    val id: String? = ""
)
