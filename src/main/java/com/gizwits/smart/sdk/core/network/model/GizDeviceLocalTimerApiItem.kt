/*
 * Turns a timer record from the server (repeat bits, UTC seconds, hex-encoded data points) into a
 * local GizDeviceLocalTimerItem. toGizDeviceLocalTimerItem splits the repeat bits and decodes raw
 * with the product's data point config. It then formats the timestamp locally and passes that
 * local time to convertRepeatToUTC. convertUtcWeekToLocalWeek shifts a seven-day array by the day
 * offset between UTC and local time.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.repository.DataPointConfigRepository
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstant
import com.gizwits.smart.sdk.extend.hexToByteArray
import com.gizwits.smart.sdk.parser.GizCommandParser
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import java.util.Locale

data class GizDeviceLocalTimerApiItem(
    @SerializedName("ctime") val ctime: String,
    @SerializedName("id") val id: Int,
    @SerializedName("deletedFlag") val deletedFlag: Boolean,
    @SerializedName("taskId") val taskId: Int,
    @SerializedName("date") val date: Long,
    @SerializedName("repeat") val repeat: Int,
    @SerializedName("syncStatus") val syncStatus: Int,
    @SerializedName("raw") val raw: String,
) {
    /**
     * Must run in a coroutine, and any failure returned by extractDataPoint is rethrown by
     * getOrThrow.
     */
    suspend fun toGizDeviceLocalTimerItem(productKey: String): GizDeviceLocalTimerItem {

        // 措将 repeat 转为 list
        val repeatBinaryString = repeat.toString(2).padStart(8, '0')
        // Reversing puts bit 0 at index 0; for repeat = 129, "10000001" sets day index 0 and index
        // 7.
        val reversedString = repeatBinaryString.reversed()

        val repeatData = MutableList(7) { i ->
            if (reversedString[i] == '1') 1 else 0
        }
        // Bit 7 carries the on/off state, not a day.
        val open = reversedString[7] == '1'
        val rawBytes = this.raw.hexToByteArray()
        val dataPointConfig =
            DataPointConfigRepository.getInstance().getDataPointConfig(productKey)
        // A missing config is passed as an empty string.
        val res = GizCommandParser.decodeDataPoint(
            rawBytes,
            dataPointConfig ?: ""
        )
        // Defaults to an empty "data" object, so attr is still a JsonObject when nothing decodes.
        var dataPoint = JsonObject().apply {
            add("data", JsonObject())
        }
        val decodedDataPoint = res.decodedDataPoint
        if (decodedDataPoint != null && decodedDataPoint.length > 0) {
            dataPoint = GizCommandParser.extractDataPoint(
                dataPointConfig ?: "",
                decodedDataPoint,
                0,
                DeviceCommandConstant.NEW_DATA_POINT.commandCode
            ).getOrThrow()
        }

        // Its time part also drives the repeat conversion below.
        val dateTime = convertUTCToDateAndTime(date)

        val localRepeatData = convertRepeatToUTC(
            repeatData.toList(),
            dateTime.second,
            false
        )

        // Unknown sync codes fall back to FAIL.
        val status = GizTimerSyncStatus.fromValue(syncStatus) ?: GizTimerSyncStatus.FAIL

        return GizDeviceLocalTimerItem(
            ctime = ctime,
            id = id,
            open = open,
            taskId = taskId,
            repeat = localRepeatData.toMutableList(),
            date = dateTime.first,
            time = dateTime.second,
            syncStatus = status,
            attr = dataPoint.getAsJsonObject("data")
        )

    }

    /**
     * 将 UTC 时间戳（秒）转为当地的日期和时间字符串
     */
    fun convertUTCToDateAndTime(utc: Long): Pair<String, String> {
        // Seconds are scaled to milliseconds, and SimpleDateFormat renders them in the default
        // time zone, e.g. "2024-09-08" and "17:46".
        val date = Date(utc * 1000)

        // 使用 SimpleDateFormat 直接转换
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val timeFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())

        val dateString = dateFormatter.format(date)
        val timeString = timeFormatter.format(date)

        return Pair(dateString,timeString)
    }

    /**
     * 将 UTC 星期数据转换为当地星期数据
     * @param utcRepeatData UTC 星期数据 (0 表示不重复，1 表示重复)
     * @param localTimeString 当地时间字符串，格式为 "HH:mm"
     * @return 当地星期数据列表
     */
    fun convertUtcWeekToLocalWeek(utcRepeatData: ByteArray, localTimeString: String): ByteArray {
        require(utcRepeatData.size == 7) { "UTC repeat data must contain 7 elements." }

        // 解析当地时间
        val localTime = LocalTime.parse(localTimeString)
        val localZone = ZoneId.systemDefault() // 获取系统默认时区
        // Anchors the clock time on today's local date, so the offset uses the zone's offset for
        // the current day.
        val localDateTime = ZonedDateTime.now(localZone)
            .withHour(localTime.hour)
            .withMinute(localTime.minute)
            .withSecond(0)
            .withNano(0)

        // UTC 当前日期时间
        val utcDateTime = localDateTime.withZoneSameInstant(ZoneId.of("UTC"))

        // 计算 UTC 与当地天的偏移量
        val dayOffset = when {
            // 1 means the UTC date falls before the local date, and -1 means it falls after.
            // When UTC is in the next year its dayOfYear is smaller, so this check comes first.
            utcDateTime.year > localDateTime.year -> -1
            // At UTC+8, local 07:00 is 23:00 UTC the previous day, so the offset is 1.
            utcDateTime.dayOfYear < localDateTime.dayOfYear -> 1
            // When UTC is in the previous year its dayOfYear is larger, so this check must come
            // before the dayOfYear -1 check.
            utcDateTime.year < localDateTime.year -> 1
            // At UTC-5, local 20:00 is 01:00 UTC the next day, giving -1.
            utcDateTime.dayOfYear > localDateTime.dayOfYear -> -1
            else -> 0
        }

        // Bytes are widened to Int for shiftRepeatArray and narrowed back afterwards.
        val localRepeatData = shiftRepeatArray(utcRepeatData.map { it.toInt() }, dayOffset)

        return localRepeatData.map { it.toByte() }.toByteArray()
    }


}
