/*
 * Holds one alarm's settings as an immutable value that kotlinx.serialization can encode, with
 * defaults for everything except hour and minute.
 */
package com.teltelio.alarm.data

import kotlinx.serialization.Serializable

@Serializable
data class Alarm(
    val id: Long = 0,
    val hour: Int,
    val minute: Int,
    val enabled: Boolean = true,
    val label: String = "",
    val repeatType: RepeatType = RepeatType.WORKDAY,
    val weeklyDays: Set<Int> = emptySet(),
    val ringOnHoliday: Boolean = false,
    val vibrate: Boolean = true,
    val snoozeMinutes: Int = 10,
    val ringtoneUri: String = "",
    val autoSilenceSeconds: Int = 120,
    val skipOnce: Boolean = false
) {
    /**
     * Pads each part to two digits, so hour 7 and minute 5 give "07:05".
     */
    fun timeText(): String = "%02d:%02d".format(hour, minute)
}
