/*
 * Indexes holiday days by yyyy-MM-dd string, grouped by the year in its first four characters; get
 * matches because LocalDate.toString gives the same ISO form.
 */
package com.teltelio.alarm.data

import com.teltelio.alarm.logic.WorkdayCalculator
import java.time.LocalDate

/** 内存中的节假日全集，按日期字符串索引 */
class HolidayData(val entries: Map<String, HolidayDay>) {

    private val byYear: Map<Int, List<HolidayDay>> = entries.values
        .groupBy { it.date.substring(0, 4).toInt() }

    val years: Set<Int> get() = byYear.keys

    operator fun get(date: LocalDate): HolidayDay? = entries[date.toString()]

    fun hasYear(year: Int): Boolean = byYear.containsKey(year)

    fun daysOfYear(year: Int): List<HolidayDay> = byYear[year].orEmpty()

    /** 某天放假还是上班：节假日与常规周末为休，工作日与调休补班为班。 */
    fun judge(date: LocalDate): HolidayDay {
        val kind = WorkdayCalculator.officialDayKind(date, this)
        return HolidayDay(get(date)?.name.orEmpty(), date.toString(), kind == DayKind.HOLIDAY || kind == DayKind.WEEKEND)
    }

    companion object {
        val EMPTY = HolidayData(emptyMap())

        fun from(years: List<HolidayYear>): HolidayData {
            // associateBy keeps the last day listed for a repeated date.
            val map = years.flatMap { it.days }.associateBy { it.date }
            return HolidayData(map)
        }
    }
}
