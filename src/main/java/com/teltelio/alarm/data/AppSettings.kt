/*
 * Serializable rest-day settings in which every field has a default, so absent fields decode to
 * it; restDays() maps the pattern to ISO weekday numbers.
 */
package com.teltelio.alarm.data

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    val restPattern: RestPattern = RestPattern.DOUBLE_WEEKEND,
    /** 自定义周末，ISO 周几，1=周一 … 7=周日。仅 restPattern == CUSTOM 时生效 */
    val customRestDays: Set<Int> = setOf(6, 7),
    val makeupStrategy: MakeupStrategy = MakeupStrategy.FOLLOW_OFFICIAL,
    /** 节假日数据更新时间 */
    val holidayUpdatedAt: Long = 0L,
) {
    fun restDays(): Set<Int> = when (restPattern) {
        RestPattern.DOUBLE_WEEKEND -> setOf(6, 7)
        RestPattern.REST_SUNDAY -> setOf(7)
        RestPattern.REST_SATURDAY -> setOf(6)
        // NO_REST yields an empty set, so no weekday counts as rest.
        RestPattern.NO_REST -> emptySet()
        RestPattern.CUSTOM -> customRestDays
    }
}
