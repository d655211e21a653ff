/*
 * Serializable choice of whether an alarm still rings on public holidays.
 */
package com.teltelio.alarm.data

import kotlinx.serialization.Serializable

@Serializable
enum class HolidayRingPolicy {
    SKIP_HOLIDAY,    // 节假日不响
    RING_ON_HOLIDAY  // 节假日照常响
}
