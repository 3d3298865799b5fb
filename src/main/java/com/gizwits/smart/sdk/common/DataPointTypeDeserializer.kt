/*
 * Lets Gson map a data point's JSON data_type string to a DataPointType, returning UNKNOWN instead
 * of throwing.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class DataPointTypeDeserializer : JsonDeserializer<DataPointType> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DataPointType {
        return try {
            val asString = json.asString
            // uint8, uint16 and uint32 all become NUMBER, so the width is not kept; any other
            // string, such as "int8", gives UNKNOWN.
            when (asString) {
                "uint8", "uint16", "uint32" -> DataPointType.NUMBER
                "bool" -> DataPointType.BOOLEAN
                "enum" -> DataPointType.ENUM
                "binary" -> DataPointType.BINARY
                else -> DataPointType.UNKNOWN
            }
        } catch (e: Exception) {
            // Reached when the element has no string form, for example a JSON object or null.
            DataPointType.UNKNOWN
        }
    }
}
