/*
 * Lets Gson turn a data point's JSON type string into a DataPointStatusType, and it never throws.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class DataPointStatusTypeDeserializer : JsonDeserializer<DataPointStatusType> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DataPointStatusType {
        return try {
            // asString throws for elements with no string form, such as a JSON object or null, and
            // the catch turns these into UNKNOWN.
            val asString = json.asString
            // Matching is exact and case-sensitive, so "STATUS_WRITABLE" or any unlisted string
            // gives UNKNOWN.
            when (asString) {
                "status_writable" -> DataPointStatusType.WRITABLE
                "status_readonly" -> DataPointStatusType.READONLY
                "alert" -> DataPointStatusType.ALERT
                "fault" -> DataPointStatusType.FAULT
                else -> DataPointStatusType.UNKNOWN
            }
        } catch (e: Exception) {
            DataPointStatusType.UNKNOWN
        }
    }
}
