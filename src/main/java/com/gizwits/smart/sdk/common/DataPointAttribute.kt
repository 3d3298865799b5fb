/*
 * Describes one data point of a product as read by Gson, and the no-argument constructor supplies
 * the defaults that remain when a JSON key is absent.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

class DataPointAttribute {
    @SerializedName("id")
    var id: Int = 0
        private set

    @SerializedName("display_name")
    val displayName: String = ""

    @SerializedName("name")
    val name: String = ""

    @SerializedName("desc")
    val description: String = ""

    /**
     * DataPointTypeDeserializer turns strings such as uint8 into these values, with UNKNOWN for
     * anything it does not list.
     */
    @SerializedName("data_type")
    val dataType: DataPointType = DataPointType.UNKNOWN

    @SerializedName("type")
    val dataStatusType: DataPointStatusType = DataPointStatusType.UNKNOWN

    @SerializedName("enum")
    val enums: Array<String> = arrayOf()

    /**
     * Holds the range, ratio and addition for numeric points, read from uint_spec.
     */
    @SerializedName("uint_spec")
    val intSpecification: DataPointIntSpecification = DataPointIntSpecification()
}
