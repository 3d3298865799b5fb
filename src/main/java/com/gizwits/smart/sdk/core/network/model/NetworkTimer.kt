package com.gizwits.smart.sdk.core.network.model

import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Moves entry i to (i + offset) mod 7; with offset 1, index 6 lands at 0. Offset must be at least
 * -7.
 */
fun shiftRepeatArray(repeat: List<Int>, offset: Int): MutableList<Int> {
    // Create a new list of 7 days initialized to 0s
    val shiftedRepeat = MutableList(7) { 0 }

    // Shift the repeat array by offset, wrapping around the week
    repeat.indices.forEach { i ->
        val newIndex = (i + offset + 7) % 7
        shiftedRepeat[newIndex] = repeat[i]
    }

    return shiftedRepeat
}

fun convertRepeatToUTC(repeat: List<Int>, localTime: String, forward: Boolean): MutableList<Int> {
    var repeat = repeat.toMutableList()

    // 1 for repeat forward conversion, -1 for backward
    val shift = if (forward) 1 else -1

    // Throws DateTimeParseException unless localTime is an ISO time such as "08:30".
    val timeParts = LocalTime.parse(localTime)
    // 1. Get local time in the system time zone
    val localZone = ZoneId.systemDefault()
    // Today's date is used, so today's zone offset decides whether the day changes.
    val localDateTime = ZonedDateTime.now(localZone)
        .withHour(timeParts.hour)
        .withMinute(timeParts.minute)
        .withSecond(0)
        .withNano(0)

    // 2. Convert to UTC
    val utcZoneId = ZoneId.of("UTC")
    val utcDateTime = localDateTime.withZoneSameInstant(utcZoneId)

    // 3. Check date difference
    val dayOfYearChanged = utcDateTime.dayOfYear < localDateTime.dayOfYear
    val yearChanged = utcDateTime.year < localDateTime.year

    // 4. Determine offset; the year is compared first so a change across the new year is handled
    val offset = when {
        yearChanged -> -shift      // year went backward
        utcDateTime.year > localDateTime.year -> shift            // year moved forward
        dayOfYearChanged -> -shift // date went backward → shift reverse
        utcDateTime.dayOfYear > localDateTime.dayOfYear -> shift  // date moved forward
        else -> 0
    }

    // 5. Shift repeat array
    repeat = shiftRepeatArray(repeat, offset).toMutableList()

    return repeat
}
