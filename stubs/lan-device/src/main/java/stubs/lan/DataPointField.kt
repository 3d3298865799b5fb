/*
 * STAND-IN, test code only: a data point's place in a device's status block, as the product's
 * data-point config lays it out (attrs[].position {byte_offset, bit_offset, len, unit "bit"|"byte"}),
 * shared by the LAN, MQTT and Bluetooth device stand-ins.
 */
package stubs.lan

import com.google.gson.JsonParser

class DataPointField(
    val name: String,
    val dataType: String,
    val statusType: String,
    val enums: List<String>,
    val ratio: Double,
    val addition: Double,
    val byteOffset: Int,
    val bitOffset: Int,
    val len: Int,
    val isBit: Boolean,
) {
    val end = byteOffset + if (isBit) 1 else len
    val writable = statusType == "status_writable"

    fun readRaw(block: ByteArray): Long =
        if (isBit) ((block[byteOffset].toInt() and 0xFF) shr bitOffset and ((1 shl len) - 1)).toLong()
        else (byteOffset until end).fold(0L) { acc, i -> (acc shl 8) or (block[i].toLong() and 0xFF) }

    fun writeRaw(block: ByteArray, raw: Long) {
        if (isBit) {
            val mask = ((1 shl len) - 1) shl bitOffset
            block[byteOffset] = ((block[byteOffset].toInt() and mask.inv()) or ((raw.toInt() shl bitOffset) and mask)).toByte()
        } else {
            for (i in 0 until len) block[end - 1 - i] = (raw shr (8 * i)).toByte()
        }
    }

    fun copy(from: ByteArray, to: ByteArray) {
        if (isBit || dataType != "binary") writeRaw(to, readRaw(from)) else from.copyInto(to, byteOffset, byteOffset, end)
    }

    companion object {
        /** The attrs of a product's data-point config in config order, each with its place in the block. */
        fun parse(dataPointConfig: String): List<DataPointField> = JsonParser.parseString(dataPointConfig).asJsonObject
            .getAsJsonArray("entities").flatMap { it.asJsonObject.getAsJsonArray("attrs") }.map { element ->
                val attr = element.asJsonObject
                val position = attr.getAsJsonObject("position")
                val spec = attr.getAsJsonObject("uint_spec")
                DataPointField(
                    name = attr.get("name").asString,
                    dataType = attr.get("data_type").asString,
                    statusType = attr.get("type").asString,
                    enums = attr.getAsJsonArray("enum")?.map { it.asString } ?: emptyList(),
                    ratio = spec?.get("ratio")?.asDouble ?: 1.0,
                    addition = spec?.get("addition")?.asDouble ?: 0.0,
                    byteOffset = position.get("byte_offset").asInt,
                    bitOffset = position.get("bit_offset")?.asInt ?: 0,
                    len = position.get("len").asInt,
                    isBit = position.get("unit")?.asString == "bit",
                )
            }
    }
}
