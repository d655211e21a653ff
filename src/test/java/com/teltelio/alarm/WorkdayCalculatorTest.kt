/*
 * Plain JUnit tests of WorkdayCalculator and repeatSummary on a fixed 2026 table. The table holds
 * two make-up weekend days and one Monday off, and the tests also use ordinary days outside it.
 * They check how a day's kind is decided, when a workday alarm rings under each rest pattern and
 * make-up strategy, date matching per repeat type, the next-trigger search, and the texts built
 * for days, triggers and repeat rules.
 */
package com.teltelio.alarm

import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.data.AppSettings
import com.teltelio.alarm.data.DayKind
import com.teltelio.alarm.data.HolidayData
import com.teltelio.alarm.data.HolidayDay
import com.teltelio.alarm.data.HolidayYear
import com.teltelio.alarm.data.MakeupStrategy
import com.teltelio.alarm.data.RepeatType
import com.teltelio.alarm.data.RestPattern
import com.teltelio.alarm.logic.WorkdayCalculator
import com.teltelio.alarm.ui.repeatSummary
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkdayCalculatorTest {
    private fun d(s: String) = LocalDate.parse(s)
    /**
     * The third argument is the off flag: true marks a day off, false a make-up workday.
     */
    private val data = HolidayData.from(listOf(HolidayYear(2026, listOf(
        HolidayDay("春节", "2026-02-14", false), // Saturday, make-up
        HolidayDay("元旦", "2026-01-04", false), // Sunday, make-up
        HolidayDay("国庆节", "2026-10-05", true), // Monday, off
    ))))
    private val makeupSat = d("2026-02-14")
    private val makeupSun = d("2026-01-04")
    private val holidayMon = d("2026-10-05")
    /**
     * 2026-03-07 is a Saturday and 2026-03-04 a Wednesday, and neither is listed in the table.
     */
    private val plainSat = d("2026-03-07")
    private val plainWed = d("2026-03-04")
    private val workday = Alarm(id = 1, hour = 7, minute = 30)

    /**
     * custom only matters when rest is CUSTOM; its default {6, 7} is Saturday and Sunday.
     */
    private fun settings(rest: RestPattern, strategy: MakeupStrategy = MakeupStrategy.FOLLOW_OFFICIAL, custom: Set<Int> = setOf(6, 7)) =
        AppSettings(restPattern = rest, customRestDays = custom, makeupStrategy = strategy)

    @Test
    fun officialDayKindPutsTableBeforeWeekday() {
        assertEquals(DayKind.HOLIDAY, WorkdayCalculator.officialDayKind(holidayMon, data))
        assertEquals(DayKind.MAKEUP_WORKDAY, WorkdayCalculator.officialDayKind(makeupSat, data))
        assertEquals(DayKind.WEEKEND, WorkdayCalculator.officialDayKind(plainSat, data))
        assertEquals(DayKind.WORKDAY, WorkdayCalculator.officialDayKind(plainWed, data))
        // Without data the table is skipped and the weekday decides, so the Monday counts as a
        // workday.
        assertEquals(DayKind.WORKDAY, WorkdayCalculator.officialDayKind(holidayMon, null))
    }

    @Test
    fun smartRingFollowsDayKindRestPatternAndStrategy() {
        fun ring(date: LocalDate, s: AppSettings, alarm: Alarm = workday) = WorkdayCalculator.shouldSmartRing(date, alarm, s, data)
        val double = settings(RestPattern.DOUBLE_WEEKEND)
        // A disabled alarm stays silent even on a plain Wednesday.
        assertFalse(ring(plainWed, double, workday.copy(enabled = false)))
        assertFalse(ring(holidayMon, double))
        assertTrue(ring(holidayMon, double, workday.copy(ringOnHoliday = true)))
        assertTrue(ring(plainWed, double))
        // ordinary weekend: rings unless it is a rest day
        assertFalse(ring(plainSat, double))
        // Saturday rings when only Sunday rests or nothing does, and stays silent when Saturday is
        // a rest day.
        assertTrue(ring(plainSat, settings(RestPattern.REST_SUNDAY)))
        assertFalse(ring(plainSat, settings(RestPattern.REST_SATURDAY)))
        assertTrue(ring(plainSat, settings(RestPattern.NO_REST)))
        // make-up days: official strategy always rings, personal rest wins under the other
        assertTrue(ring(makeupSat, double))
        // Under PROTECT_PERSONAL_REST, make-up Saturday is silent with DOUBLE_WEEKEND but rings
        // with REST_SUNDAY, and make-up Sunday is silent with REST_SUNDAY.
        assertFalse(ring(makeupSat, settings(RestPattern.DOUBLE_WEEKEND, MakeupStrategy.PROTECT_PERSONAL_REST)))
        assertTrue(ring(makeupSat, settings(RestPattern.REST_SUNDAY, MakeupStrategy.PROTECT_PERSONAL_REST)))
        assertFalse(ring(makeupSun, settings(RestPattern.REST_SUNDAY, MakeupStrategy.PROTECT_PERSONAL_REST)))
        assertTrue(ring(makeupSun, settings(RestPattern.REST_SUNDAY)))
        // custom rest days, a weekday among them
        val custom = settings(RestPattern.CUSTOM, custom = setOf(3))
        assertFalse(ring(plainWed, custom))
        assertTrue(ring(plainSat, custom))
    }

    @Test
    fun matchesDateByRepeatType() {
        val s = AppSettings()
        fun match(date: LocalDate, alarm: Alarm) = WorkdayCalculator.matchesDate(date, alarm, s, data)
        // ONCE and DAILY match the holiday Monday, but the default workday type does not.
        assertTrue(match(holidayMon, workday.copy(repeatType = RepeatType.ONCE)))
        assertTrue(match(holidayMon, workday.copy(repeatType = RepeatType.DAILY)))
        assertFalse(match(holidayMon, workday))
        // weeklyDays 1 is Monday, yet the holiday still wins unless ringOnHoliday is set. The
        // Monday a week earlier is not in the table, so it matches.
        val mondays = workday.copy(repeatType = RepeatType.WEEKLY, weeklyDays = setOf(1))
        assertFalse(match(holidayMon, mondays))
        assertTrue(match(holidayMon, mondays.copy(ringOnHoliday = true)))
        assertTrue(match(holidayMon.minusDays(7), mondays))
        assertFalse(match(plainWed, mondays))
    }

    @Test
    fun nextTriggerSkipsPastTimeSkipOnceAndGivesUp() {
        val s = AppSettings()
        val fridayAfter = LocalDateTime.parse("2026-03-06T08:00")
        val fridayBefore = LocalDateTime.parse("2026-03-06T07:00")
        // 2026-03-06 is a Friday. At 07:00 it rings the same day at 07:30; at 08:00 the weekend is
        // skipped to Monday 03-09.
        assertEquals(LocalDateTime.parse("2026-03-06T07:30"), WorkdayCalculator.nextTrigger(workday, s, data, fridayBefore))
        assertEquals(LocalDateTime.parse("2026-03-09T07:30"), WorkdayCalculator.nextTrigger(workday, s, data, fridayAfter))
        // skipOnce passes over the first match, Monday, to Tuesday 03-10.
        assertEquals(LocalDateTime.parse("2026-03-10T07:30"), WorkdayCalculator.nextTrigger(workday.copy(skipOnce = true), s, data, fridayAfter))
        // From Friday 02-13 after 07:30, the next ring is the make-up Saturday 02-14.
        assertEquals(LocalDateTime.parse("2026-02-14T07:30"), WorkdayCalculator.nextTrigger(workday, s, data, LocalDateTime.parse("2026-02-13T08:00")))
        assertNull(WorkdayCalculator.nextTrigger(workday.copy(enabled = false), s, data, fridayBefore))
        // A WEEKLY alarm with no days gives null rather than a date.
        assertNull(WorkdayCalculator.nextTrigger(workday.copy(repeatType = RepeatType.WEEKLY), s, data, fridayBefore))
    }

    @Test
    fun describeTexts() {
        // A separate table where 02-16 is off and 02-14 is a make-up day, both with the same name.
        val offData = HolidayData.from(listOf(HolidayYear(2026, listOf(HolidayDay("春节", "2026-02-16", true), HolidayDay("春节", "2026-02-14", false)))))
        // describeDay puts a marker before off days and make-up days and adds the name, with a
        // suffix for make-up. A plain day gets only its weekday.
        assertEquals("休 · 春节", WorkdayCalculator.describeDay(d("2026-02-16"), offData))
        assertEquals("班 · 春节补班", WorkdayCalculator.describeDay(makeupSat, offData))
        assertEquals("周三", WorkdayCalculator.describeDay(plainWed, offData))
        // describeNextTrigger shows month and day unpadded (3月7日), then weekday, time and a kind
        // label rather than the day's name.
        assertEquals("2月14日 周六 07:30 · 调休补班日", WorkdayCalculator.describeNextTrigger(LocalDateTime.parse("2026-02-14T07:30"), data))
        assertEquals("3月7日 周六 07:30 · 周末", WorkdayCalculator.describeNextTrigger(LocalDateTime.parse("2026-03-07T07:30"), data))
        assertEquals("10月5日 周一 07:30 · 法定假日", WorkdayCalculator.describeNextTrigger(LocalDateTime.parse("2026-10-05T07:30"), data))
    }

    @Test
    fun repeatSummaryNamesDaysAndSuffixes() {
        val s = AppSettings()
        fun weekly(vararg days: Int) = repeatSummary(workday.copy(repeatType = RepeatType.WEEKLY, weeklyDays = days.toSet()), s, data)
        assertEquals("周一至周五", weekly(1, 2, 3, 4, 5))
        assertEquals("周末", weekly(7, 6))
        assertEquals("每天", weekly(1, 2, 3, 4, 5, 6, 7))
        assertEquals("自选星期", weekly())
        // The order of the arguments does not matter: 5, 3, 1 are listed from Monday up, joined by
        // 、.
        assertEquals("周一、周三、周五", weekly(5, 3, 1))
        // The workday summary appends one part for ringOnHoliday and one for skipOnce, each after
        // " · ".
        assertEquals("工作日 · 智能调休 · 法定假日也响 · 已设下次跳过", repeatSummary(workday.copy(ringOnHoliday = true, skipOnce = true), s, data))
        // A DAILY alarm shows no holiday suffix even with ringOnHoliday set.
        assertEquals("每天", repeatSummary(workday.copy(repeatType = RepeatType.DAILY, ringOnHoliday = true), s, data))
    }
}
