/*
 * The codec every channel shares. Commands travel in the frame BaseParser reads (00 00 00 03 |
 * varint length | flag | cmd(2) | payload); strings in a payload are a 2-byte big-endian byte
 * count and their bytes. Data points are encoded by the product's data-point config: each attr
 * has a position {byte_offset, bit_offset, len, unit}; "bit" fields (bool, enum) sit in one byte,
 * bit_offset counted from its lowest bit, "byte" fields are big-endian unsigned raw values (uint)
 * or raw bytes (binary). The data-point payload is an action byte and then:
 * 0x01 write: flags over the writable attrs + the writable part of the status block;
 * 0x02 read: flags over all attrs; 0x03 read reply, 0x04 report: the whole status block.
 * Flags are ceil(n / 8) bytes read as one big-endian number, attr i (in config order) = bit i.
 * A uint's raw value is (value - addition) / ratio.
 */
package com.gizwits.smart.sdk.parser

import com.gizwits.smart.sdk.common.DataPointAttribute
import com.gizwits.smart.sdk.common.DataPointConfig
import com.gizwits.smart.sdk.common.DataPointStatusType
import com.gizwits.smart.sdk.common.DataPointStatusTypeDeserializer
import com.gizwits.smart.sdk.common.DataPointType
import com.gizwits.smart.sdk.common.DataPointTypeDeserializer
import com.gizwits.smart.sdk.core.module.model.ConfigureNetworkRequestCommand
import com.gizwits.smart.sdk.core.module.model.DataPointRequestCommand
import com.gizwits.smart.sdk.core.module.model.DecodedDataPoint
import com.gizwits.smart.sdk.core.module.model.DeviceCommand
import com.gizwits.smart.sdk.core.module.model.DeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.DeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.DeviceStateCommand
import com.gizwits.smart.sdk.core.module.model.LoginDeviceRequestCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.exception.GizParseException
import com.gizwits.smart.sdk.extend.hexToByteArray
import com.gizwits.smart.sdk.extend.toHexString
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.util.Base64
import kotlin.math.roundToLong

object GizCommandParser {

    private val HEADER = byteArrayOf(0x00, 0x00, 0x00, 0x03)

    private const val ACTION_WRITE = 0x01
    private const val ACTION_READ = 0x02
    private const val ACTION_READ_REPLY = 0x03
    private const val ACTION_REPORT = 0x04

    private val gson = GsonBuilder()
        .registerTypeAdapter(DataPointType::class.java, DataPointTypeDeserializer())
        .registerTypeAdapter(DataPointStatusType::class.java, DataPointStatusTypeDeserializer())
        .create()

    /**
     * 0x01 ssid, password; 0x08 passcode; 0x93 sn (4 bytes) + the data-point payload; the others
     * carry no payload.
     */
    fun encodeRequestCommand(command: DeviceRequestCommand): Result<ByteArray> = runCatching {
        val packer = CommandPacker.packBytes(*HEADER).packMutableLength().packInt(0, 1).packInt(command.commandCode, 2)
        when (command) {
            is ConfigureNetworkRequestCommand -> packer.packMutableString(2, command.ssid)
                .packMutableString(2, String(Base64.getDecoder().decode(command.password)))
            is LoginDeviceRequestCommand -> packer.packMutableString(2, command.passcode)
            is DataPointRequestCommand -> packer.packInt(command.serialNumber).packBytes(*Base64.getDecoder().decode(command.data))
            else -> packer
        }.pack()
    }

    fun <T : DeviceResponseCommand> decodeResponseCommand(data: ByteArray, classOfT: Class<T>): Result<T> =
        decodeCommand(data, classOfT).mapCatching { it.apply { checkParameters()?.let { e -> throw e } } }

    fun <T : DeviceStateCommand> decodeStateCommand(data: ByteArray, classOfT: Class<T>): Result<T> =
        decodeCommand(data, classOfT).mapCatching { it.apply { checkParameters()?.let { e -> throw e } } }

    /**
     * Reads the frame's fields by its cmd into the JSON the command models name, then into classOfT:
     * 0x04/0x05 did, mac, productKey; 0x07 passcode; 0x09 loginResult (1 byte); 0x14 four 8-byte
     * zero-padded versions (wifi hard/soft, mcu hard/soft), then zero-terminated firmware id and
     * version; 0x92 mac, passcode, online (1 byte); 0x90/0x91 the data-point payload; 0x93/0x94 sn (4
     * bytes) and the data-point payload. The payload goes on as Base64 "data".
     */
    private fun <T : DeviceCommand> decodeCommand(data: ByteArray, classOfT: Class<T>): Result<T> = runCatching {
        val json = JsonObject()
        var length = 0
        var payload = ByteArray(0)
        CommandUnpacker(data).unpackEqualBytes(HEADER).unpackAsMutableLength(4) { length = it }.unpackAsInt(1)
            .unpackAsInt(2) { json.addProperty("cmd", it) }
            .unpackRest { payload = it.copyOf(minOf(it.size, length - 3)) }
        val unpacker = CommandUnpacker(payload)
        when (json.get("cmd").asInt) {
            0x04, 0x05 -> unpacker.unpackAsMutableString(2) { json.addProperty("did", it) }
                .unpackAsMutableString(2) { json.addProperty("mac", it) }
                .unpackAsMutableString(2) { json.addProperty("productKey", it) }
            0x07 -> unpacker.unpackAsMutableString(2) { json.addProperty("passcode", it) }
            0x09 -> unpacker.unpackAsInt(1) { json.addProperty("loginResult", it) }
            0x14 -> listOf("wifiHardVersion", "wifiSoftVersion", "mcuHardVersion", "mcuSoftVersion")
                .fold(unpacker) { u, key -> u.unpackAsString(8) { json.addProperty(key, it.trimEnd('\u0000')) } }
                .unpackAsStringUntilNull(payload.size) { json.addProperty("wifiFirmwareID", it) }
                .unpackAsStringUntilNull(payload.size) { json.addProperty("wifiFirmwareVersion", it) }
            0x92 -> unpacker.unpackAsMutableString(2) { json.addProperty("mac", it) }
                .unpackAsMutableString(2) { json.addProperty("passcode", it) }
                .unpackAsInt(1) { json.addProperty("online", it) }
            0x90, 0x91 -> unpacker.unpackRest { json.addProperty("data", Base64.getEncoder().encodeToString(it)) }
            0x93, 0x94 -> unpacker.unpackAsInt(4) { json.addProperty("sn", it) }
                .unpackRest { json.addProperty("data", Base64.getEncoder().encodeToString(it)) }
        }
        gson.fromJson(json, classOfT)
    }

    fun encodeWriteDataPoint(configText: String, vararg dps: Pair<String, Any?>): Result<ByteArray> = runCatching {
        val writable = fieldsOf(configText).filter { it.attr.dataStatusType == DataPointStatusType.WRITABLE }
        val block = ByteArray(writable.maxOfOrNull { it.end } ?: 0)
        val indexes = dps.map { (name, value) ->
            val index = writable.indexOfFirst { it.attr.name == name }
            if (index < 0) throw GizCtrlException.GIZ_SDK_DEVICE_CONTROL_WITH_INVALID_COMMAND
            writable[index].write(block, value)
            index
        }
        byteArrayOf(ACTION_WRITE.toByte()) + flagsOf(indexes, writable.size) + block
    }

    /**
     * Asks for the named attrs, all of them when dps is null.
     */
    fun encodeReadDataPoint(configText: String, dps: JsonArray?): Result<ByteArray> = runCatching {
        val fields = fieldsOf(configText)
        val indexes = dps?.map { name ->
            fields.indexOfFirst { it.attr.name == name.asString }.takeIf { it >= 0 }
                ?: throw GizCtrlException.GIZ_SDK_DEVICE_CONTROL_WITH_INVALID_COMMAND
        } ?: fields.indices.toList()
        byteArrayOf(ACTION_READ.toByte()) + flagsOf(indexes, fields.size)
    }

    /**
     * Decodes a data-point payload into DecodedDataPoint's JSON: readable and writable attrs in
     * normalData.data, alerts and faults apart; bool as boolean, enum as its index, uint as its raw
     * value, binary as hex.
     */
    fun decodeDataPoint(data: ByteArray, configText: String): DecodeDataPointResponse = runCatching {
        val fields = fieldsOf(configText)
        val (present, block) = when (data[0].toInt()) {
            ACTION_WRITE -> {
                val writable = fields.filter { it.attr.dataStatusType == DataPointStatusType.WRITABLE }
                val flags = data.copyOfRange(1, 1 + (writable.size + 7) / 8)
                writable.filterIndexed { i, _ -> isFlagged(flags, i) } to data.copyOfRange(1 + flags.size, data.size)
            }
            ACTION_READ_REPLY, ACTION_REPORT -> fields to data.copyOfRange(1, data.size)
            else -> throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
        }
        val normalData = JsonObject().apply { listOf("data", "alerts", "faults").forEach { add(it, JsonObject()) } }
        present.forEach { normalData.getAsJsonObject(it.group).add(it.attr.name, it.read(block)) }
        val decoded = JsonObject().apply {
            addProperty("deviceType", 0)
            add("normalData", normalData)
        }
        DecodeDataPointResponse(0, decoded.toString())
    }.getOrElse {
        DecodeDataPointResponse((it as? GizException ?: GizCtrlException.UNKNOWN_DECODE_EXCEPTION).errorCode)
    }

    /**
     * Turns decodeDataPoint's JSON into what the app sees: {cmd, sn, data, alerts, faults}, uint
     * values as raw * ratio + addition.
     */
    fun extractDataPoint(configText: String, decodedDataPoint: String, sn: Int, cmd: Int): Result<JsonObject> = runCatching {
        val fields = fieldsOf(configText).associateBy { it.attr.name }
        val normalData = gson.fromJson(decodedDataPoint, DecodedDataPoint::class.java).normalData
            ?: throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
        JsonObject().apply {
            addProperty("cmd", cmd)
            addProperty("sn", sn)
            listOf("data" to normalData.data, "alerts" to normalData.alerts, "faults" to normalData.faults).forEach { (key, values) ->
                add(key, JsonObject().apply {
                    values?.entrySet()?.forEach { (name, value) -> add(name, fields[name]?.real(value) ?: value) }
                })
            }
        }
    }

    /**
     * decodeDataPoint and extractDataPoint on a Base64 payload.
     */
    fun decodeDataPoint(configText: String, data: String, sn: Int, cmd: Int): Result<JsonObject> = runCatching {
        val decoded = decodeDataPoint(Base64.getDecoder().decode(data), configText)
        if (!decoded.isSuccess) throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
        extractDataPoint(configText, decoded.decodedDataPoint!!, sn, cmd).getOrThrow()
    }

    private fun fieldsOf(configText: String): List<Field> = try {
        val tree = JsonParser.parseString(configText).asJsonObject
        val positions = tree.getAsJsonArray("entities").flatMap { entity ->
            entity.asJsonObject.getAsJsonArray("attrs").map { it.asJsonObject.getAsJsonObject("position") }
        }
        gson.fromJson(tree, DataPointConfig::class.java).entities.flatMap { it.attrs.asList() }.zip(positions, ::Field)
    } catch (e: Exception) {
        throw GizParseException.GIZ_SDK_JSON_PARSE_FAILED
    }

    private fun flagsOf(indexes: List<Int>, count: Int): ByteArray = ByteArray((count + 7) / 8).apply {
        indexes.forEach { this[size - 1 - it / 8] = (this[size - 1 - it / 8].toInt() or (1 shl (it % 8))).toByte() }
    }

    private fun isFlagged(flags: ByteArray, index: Int): Boolean =
        (flags[flags.size - 1 - index / 8].toInt() shr (index % 8)) and 1 == 1

    private class Field(val attr: DataPointAttribute, position: JsonObject) {
        val byteOffset = position.get("byte_offset").asInt
        val bitOffset = position.get("bit_offset")?.asInt ?: 0
        val len = position.get("len").asInt
        val isBit = position.get("unit")?.asString == "bit"
        val end = byteOffset + if (isBit) 1 else len
        val group = when (attr.dataStatusType) {
            DataPointStatusType.ALERT -> "alerts"
            DataPointStatusType.FAULT -> "faults"
            else -> "data"
        }

        fun read(block: ByteArray): JsonElement = when {
            isBit -> ((block[byteOffset].toInt() and 0xFF) shr bitOffset and ((1 shl len) - 1)).let {
                if (attr.dataType == DataPointType.BOOLEAN) JsonPrimitive(it == 1) else JsonPrimitive(it)
            }
            attr.dataType == DataPointType.BINARY -> JsonPrimitive(block.copyOfRange(byteOffset, end).toHexString())
            else -> JsonPrimitive(block.copyOfRange(byteOffset, end).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) })
        }

        fun write(block: ByteArray, value: Any?) {
            when {
                attr.dataType == DataPointType.BINARY -> (value as? ByteArray ?: (value as String).hexToByteArray())
                    .copyOf(len).copyInto(block, byteOffset)
                isBit -> {
                    val mask = ((1 shl len) - 1) shl bitOffset
                    val bits = (raw(value).toInt() shl bitOffset) and mask
                    block[byteOffset] = ((block[byteOffset].toInt() and mask.inv()) or bits).toByte()
                }
                else -> raw(value).let { raw -> for (i in 0 until len) block[end - 1 - i] = (raw shr (8 * i)).toByte() }
            }
        }

        /**
         * bool: true/false, a number or "true"/"false"; enum: its index or its name; uint: the value.
         */
        private fun raw(value: Any?): Long = when (attr.dataType) {
            DataPointType.BOOLEAN -> if (value is Boolean) (if (value) 1L else 0L) else if (value is Number) value.toLong() else if (value.toString().toBoolean()) 1L else 0L
            DataPointType.ENUM -> if (value is Number) value.toLong() else attr.enums.indexOf(value.toString()).toLong().takeIf { it >= 0 }
                ?: throw GizCtrlException.GIZ_SDK_DEVICE_CONTROL_WITH_INVALID_COMMAND
            else -> ((value.toString().toDouble() - attr.intSpecification.addition) / attr.intSpecification.ratio).roundToLong()
        }

        fun real(value: JsonElement): JsonElement {
            if (attr.dataType != DataPointType.NUMBER) return value
            val real = value.asLong * attr.intSpecification.ratio + attr.intSpecification.addition
            return if (real % 1.0 == 0.0) JsonPrimitive(real.toLong()) else JsonPrimitive(real)
        }
    }
}
