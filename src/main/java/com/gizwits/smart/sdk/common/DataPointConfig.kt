/*
 * Holds a product's data point configuration: its name, its product key and the entities that
 * group its attributes.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

class DataPointConfig {
    @SerializedName("name")
    val name: String = ""

    @SerializedName("product_key")
    val productKey: String = ""

    @SerializedName("entities")
    val entities: Array<DataPointEntity> = arrayOf()
}
