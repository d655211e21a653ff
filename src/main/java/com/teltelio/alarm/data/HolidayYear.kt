/*
 * Serializable holiday data for one year; days or papers omitted when decoding come back as empty
 * lists.
 */
package com.teltelio.alarm.data

import kotlinx.serialization.Serializable

@Serializable
data class HolidayYear(
    val year: Int,
    val days: List<HolidayDay> = emptyList(),
    val papers: List<String> = emptyList()
)
