/*
 * Groups data point attributes under one entity's display name inside a DataPointConfig.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

class DataPointEntity {
    @SerializedName("display_name")
    val displayName = ""

    @SerializedName("attrs")
    val attrs: Array<DataPointAttribute> = arrayOf()
}
