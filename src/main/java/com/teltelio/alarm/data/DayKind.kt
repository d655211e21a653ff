/*
 * Five day kinds; UNKNOWN keeps missing data apart from ordinary workdays.
 */
package com.teltelio.alarm.data

/** 某一天在"中国式双休"语义下的类型 */
enum class DayKind {
    WORKDAY,          // 普通工作日
    WEEKEND,          // 常规周末
    HOLIDAY,          // 节假日放假
    MAKEUP_WORKDAY,   // 调休补班日（本应休息，但要上班）
    UNKNOWN,          // 缺数据，无法判定
}
