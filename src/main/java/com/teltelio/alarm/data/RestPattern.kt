/*
 * Serializable choice of the user's weekly rest days, each option carrying a Chinese display
 * label.
 */
package com.teltelio.alarm.data

import kotlinx.serialization.Serializable

@Serializable
enum class RestPattern(val label: String) {
    DOUBLE_WEEKEND("双休 · 周六周日休"),
    REST_SUNDAY("单休 · 仅周日休"),
    REST_SATURDAY("单休 · 仅周六休"),
    NO_REST("无休 · 全勤"),
    CUSTOM("自定义休息日"),
}
