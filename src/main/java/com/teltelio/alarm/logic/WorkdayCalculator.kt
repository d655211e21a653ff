/*
 * Decides, day by day, whether an alarm should ring and when it next fires. Each date is first
 * classed from the holiday table, falling back to the plain weekday. shouldSmartRing adds the
 * user's personal rest days and makeup-workday strategy on top of that class for workday-repeat
 * alarms. matchesDate picks a rule by repeat type, and nextTrigger walks forward one date at a
 * time through matchesDate. The describe functions turn a date or a trigger into the Chinese
 * labels shown to the user.
 */
package com.teltelio.alarm.logic

import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.data.AppSettings
import com.teltelio.alarm.data.DayKind
import com.teltelio.alarm.data.HolidayData
import com.teltelio.alarm.data.MakeupStrategy
import com.teltelio.alarm.data.RepeatType
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * “智能排除休息日”的核心：根据每日类型 + 个人休息日 + 补班策略，
 * 计算一个闹钟是否应在某天响、以及下一次响铃时间。
 */
object WorkdayCalculator {

    /**
     * Chinese weekday labels keyed by DayOfWeek; all seven days are present, so weekCn's
     * empty-string fallback is not reached.
     */
    private val CN_WEEK = mapOf(
        DayOfWeek.MONDAY to "周一", DayOfWeek.TUESDAY to "周二",
        DayOfWeek.WEDNESDAY to "周三", DayOfWeek.THURSDAY to "周四",
        DayOfWeek.FRIDAY to "周五", DayOfWeek.SATURDAY to "周六",
        DayOfWeek.SUNDAY to "周日"
    )

    /** 仅按官方表 + 周末判定“当天应是班/休”（忽略用户自定义休息日） */
    fun officialDayKind(date: LocalDate, data: HolidayData?): DayKind {
        // A table entry overrides the weekday: an off entry gives HOLIDAY even on a Tuesday, and
        // any other entry gives MAKEUP_WORKDAY even on a Saturday. With null data every date falls
        // through to the weekday rule.
        data?.get(date)?.let { return if (it.isOffDay) DayKind.HOLIDAY else DayKind.MAKEUP_WORKDAY }
        return when (date.dayOfWeek) {
            DayOfWeek.SATURDAY, DayOfWeek.SUNDAY -> DayKind.WEEKEND
            else -> DayKind.WORKDAY
        }
    }

    /**
     * restDays is matched against DayOfWeek.value, where Monday is 1 and Sunday is 7.
     */
    fun isPersonalRestDay(date: LocalDate, settings: AppSettings): Boolean =
        settings.restDays().contains(date.dayOfWeek.value)

    /**
     * 该闹钟对【某一天】是否应该响铃。
     */
    fun shouldSmartRing(
        date: LocalDate,
        alarm: Alarm,
        settings: AppSettings,
        data: HolidayData?
    ): Boolean {
        if (!alarm.enabled) return false
        val kind = officialDayKind(date, data)
        return when (kind) {
            DayKind.HOLIDAY -> alarm.ringOnHoliday
            // Example: on a makeup Saturday with 6 in the rest days, the alarm rings under
            // FOLLOW_OFFICIAL but stays silent under PROTECT_PERSONAL_REST.
            DayKind.MAKEUP_WORKDAY -> when (settings.makeupStrategy) {
                MakeupStrategy.FOLLOW_OFFICIAL -> true // 按官方补班日上班
                MakeupStrategy.PROTECT_PERSONAL_REST -> !isPersonalRestDay(date, settings)
            }
            // A weekday picked as a custom rest day stays silent too.
            DayKind.WORKDAY -> !isPersonalRestDay(date, settings)
            // An ordinary Saturday or Sunday rings unless that weekday is among the personal rest
            // days.
            DayKind.WEEKEND -> !isPersonalRestDay(date, settings)
            DayKind.UNKNOWN -> date.dayOfWeek !in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)
        }
    }

    /**
     * 该闹钟对【某一天】是否应该响铃（考虑重复类型）。
     */
    fun matchesDate(
        date: LocalDate,
        alarm: Alarm,
        settings: AppSettings,
        data: HolidayData?
    ): Boolean = when (alarm.repeatType) {
        // ONCE and DAILY match every date; here they check neither the holiday table nor the
        // enabled flag, and nextTrigger checks enabled instead.
        RepeatType.ONCE, RepeatType.DAILY -> true
        RepeatType.WORKDAY -> shouldSmartRing(date, alarm, settings, data)
        // A weekly alarm needs the weekday in weeklyDays and, unless ringOnHoliday is set, a date
        // not marked as a holiday. Weekends and makeup days get no other filtering.
        RepeatType.WEEKLY -> alarm.weeklyDays.contains(date.dayOfWeek.value) &&
            holidayAllowed(date, alarm, data)
    }

    /** 周几模式下，若当天是法定假日，还要看 ringOnHoliday 开关 */
    private fun holidayAllowed(date: LocalDate, alarm: Alarm, data: HolidayData?): Boolean {
        if (alarm.ringOnHoliday) return true
        return officialDayKind(date, data) != DayKind.HOLIDAY
    }

    /**
     * 计算 [from] 之后第一个响铃时刻。最多向后扫描 500 天。
     * 返回 null 表示闹钟未启用或在扫描范围内找不到。
     * skipOnce 只跳过第一个匹配日，其余照常顺延。
     */
    fun nextTrigger(
        alarm: Alarm,
        settings: AppSettings,
        data: HolidayData?,
        from: LocalDateTime
    ): LocalDateTime? {
        if (!alarm.enabled) return null
        val startDate = from.toLocalDate()
        val alarmTime = LocalTime.of(alarm.hour, alarm.minute)
        var skippedOnce = false
        for (offset in 0 until MAX_SCAN_DAYS) {
            val date = startDate.plusDays(offset.toLong())
            // 今天且当前时间已过 -> 跳过今天
            if (offset == 0 && from.toLocalTime() >= alarmTime) continue
            if (!matchesDate(date, alarm, settings, data)) continue
            // skippedOnce is local, so each call passes over exactly one matching date. Example: a
            // workday alarm with Saturday and Sunday as rest days, called on Friday after the
            // alarm time, skips Monday and returns Tuesday.
            if (alarm.skipOnce && !skippedOnce) {
                skippedOnce = true
                continue
            }
            return LocalDateTime.of(date, alarmTime)
        }
        return null
    }

    /** 日期 -> “周X” 中文 */
    fun weekCn(date: LocalDate): String = CN_WEEK[date.dayOfWeek] ?: ""

    /** 人类可读的“该天状态”描述 */
    fun describeDay(date: LocalDate, data: HolidayData?): String {
        val info = data?.get(date)
        return when {
            // An off entry reads as rest plus the holiday name, any other entry as a makeup
            // workday for that named holiday, and a date absent from the table shows only its
            // weekday.
            info?.isOffDay == true -> "休 · ${info.name}"
            info != null -> "班 · ${info.name}补班"
            else -> weekCn(date)
        }
    }

    /** 描述某个触发时刻：哪个日期、为什么会响 */
    fun describeNextTrigger(trigger: LocalDateTime, data: HolidayData?): String {
        val date = trigger.toLocalDate()
        val kind = officialDayKind(date, data)
        val tag = when (kind) {
            DayKind.WORKDAY -> "工作日"
            DayKind.HOLIDAY -> "法定假日"
            DayKind.MAKEUP_WORKDAY -> "调休补班日"
            DayKind.WEEKEND -> "周末"
            DayKind.UNKNOWN -> "工作日?"
        }
        // M and d are unpadded, so a date renders like 3月5日, and the time part comes from
        // LocalTime.toString, for example 07:30.
        val md = date.format(DateTimeFormatter.ofPattern("M月d日"))
        return "$md ${weekCn(date)} ${trigger.toLocalTime()} · $tag"
    }

    /**
     * Upper bound on the dates nextTrigger checks; an alarm whose next match lies beyond it
     * reports no trigger.
     */
    const val MAX_SCAN_DAYS = 500
}
