/*
 * Builds Chinese display text for alarms. dayCn maps ISO weekday numbers (Monday 1 to Sunday 7) to
 * short names. repeatSummary joins a repeat label with optional holiday and skip suffixes.
 * upcomingDays lists consecutive dates.
 */
package com.teltelio.alarm.ui

import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.data.AppSettings
import com.teltelio.alarm.data.HolidayData
import com.teltelio.alarm.data.RepeatType
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Any value outside 1..7 yields an empty string.
 */
fun dayCn(v: Int) = when (v) {
    DayOfWeek.MONDAY.value -> "周一"; DayOfWeek.TUESDAY.value -> "周二"
    DayOfWeek.WEDNESDAY.value -> "周三"; DayOfWeek.THURSDAY.value -> "周四"
    DayOfWeek.FRIDAY.value -> "周五"; DayOfWeek.SATURDAY.value -> "周六"
    DayOfWeek.SUNDAY.value -> "周日"; else -> ""
}

fun repeatSummary(alarm: Alarm, settings: AppSettings, data: HolidayData?): String {
    val base = when (alarm.repeatType) {
        RepeatType.ONCE -> "仅一次"
        RepeatType.DAILY -> "每天"
        RepeatType.WORKDAY -> "工作日 · 智能调休"
        RepeatType.WEEKLY -> {
            // Sorting makes the list comparisons ignore selection order, e.g. [5, 3, 1] becomes
            // [1, 3, 5] and is joined as 周一、周三、周五.
            val days = alarm.weeklyDays.sorted()
            when {
                days.isEmpty() -> "自选星期"
                days.size == 7 -> "每天"
                days == listOf(1, 2, 3, 4, 5) -> "周一至周五"
                days == listOf(6, 7)           -> "周末"
                else                           -> days.joinToString("、") { dayCn(it) }
            }
        }
    }
    // The holiday suffix appears only for WORKDAY or WEEKLY alarms; ONCE and DAILY omit it even
    // when ringOnHoliday is set.
    val holiday = if (alarm.ringOnHoliday &&
        (alarm.repeatType == RepeatType.WORKDAY || alarm.repeatType == RepeatType.WEEKLY)
    ) " · 法定假日也响" else ""
    val skip = if (alarm.skipOnce) " · 已设下次跳过" else ""
    return base + holiday + skip
}

/**
 * Includes from itself: count 3 gives from, from+1 and from+2, while a count of zero or less gives
 * an empty list.
 */
fun upcomingDays(from: LocalDate, count: Int): List<LocalDate> =
    (0 until count).map { from.plusDays(it.toLong()) }
