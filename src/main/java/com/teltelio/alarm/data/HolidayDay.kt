package com.teltelio.alarm.data

import kotlinx.serialization.Serializable

/** 一天的节假日标记：isOffDay=true 表示放假，false 表示调休补班 */
@Serializable
data class HolidayDay(
    val name: String,
    val date: String, // yyyy-MM-dd
    val isOffDay: Boolean,
)
