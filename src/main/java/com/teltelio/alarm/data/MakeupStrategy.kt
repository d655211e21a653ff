/*
 * Serializable choice of what happens when a make-up workday falls on the user's fixed rest day,
 * each option carrying a display label and description.
 */
package com.teltelio.alarm.data

import kotlinx.serialization.Serializable

@Serializable
enum class MakeupStrategy(val label: String, val desc: String) {
    FOLLOW_OFFICIAL(
        label = "严格跟随国务院",
        desc = "调休补班的周末照常响铃(即使撞上您的固定休息日),最贴合国务院安排"
    ),
    PROTECT_PERSONAL_REST(
        label = "兼顾个人休息",
        desc = "补班日若恰好撞上您的固定休息日(如单休的周日),则不响铃"
    ),
}
