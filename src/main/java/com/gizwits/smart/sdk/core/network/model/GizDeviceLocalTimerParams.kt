/*
 * Builds the JSON payload for a device-local timer. The repeat days and the on/off flag are packed
 * into one bitmask, date and time become epoch seconds, and the attr data points are encoded into
 * a hex string with its byte length. toDictionary drives this path using the product's data point
 * config.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.repository.DataPointConfigRepository
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.extend.toPairs
import com.gizwits.smart.sdk.parser.GizCommandParser
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class GizDeviceLocalTimerParams(
    @SerializedName("open") val open: Boolean,
    @SerializedName("taskId") val taskId: Int,
    @SerializedName("repeat") val repeat: List<Int>,
    @SerializedName("date") val date: String,
    @SerializedName("time") val time: String,
    @SerializedName("attr") val attr: JsonObject
){
    // Helper method to convert date string to UTC timestamp
    fun convertToUTCTimestamp(date: String, time: String): Long {
        // Seconds are appended, so time must be HH:mm; for example, 08:30 becomes 08:30:00.
        val dateTimeString = "$date $time:00"

        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Parsed in the default zone to an absolute instant in epoch seconds; unparseable text
        // throws instead of yielding 0.
        formatter.timeZone = TimeZone.getDefault()
        val localDate = formatter.parse(dateTimeString)

        // Return seconds since epoch
        return (localDate?.time ?: 0L) / 1000
    }

    suspend fun toDictionary(productKey: String): JsonObject {

        var weekBitString = ""
        val utcRepeat = convertRepeatToUTC(this.repeat, time, true)
        for (i in 0..6) {
            // Prepending puts day 0 in the lowest bit, and open becomes bit 7, so open with days 0
            // and 6 gives 11000001, which is 193.
            weekBitString = (if (utcRepeat[i] == 1) "1" else "0") + weekBitString
        }
        weekBitString = (if (open) "1" else "0") + weekBitString
        val week = weekBitString.toIntOrNull(2) ?: 0

        var rawString = ""
        var rawLen = 0
        val dataPointConfig = DataPointConfigRepository.getInstance().getDataPointConfig(productKey)
        val map = GizCommandParser.encodeWriteDataPoint( dataPointConfig ?: "", *attr.toPairs());
        // If encoding fails, raw stays empty and rawLength stays 0.
        map.getOrNull()?.let {
            rawLen = it.size
            rawString = it.toHexString()
        }

        val jsonObj = JsonObject()
        jsonObj.addProperty("repeat", week)
        jsonObj.addProperty("date", convertToUTCTimestamp(this.date, this.time))
        jsonObj.addProperty("taskId", this.taskId)
        jsonObj.addProperty("rawLength", rawLen)
        jsonObj.addProperty("raw", rawString)

        return jsonObj
    }

}
