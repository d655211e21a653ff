/*
 * Binds one alarm to an edit callback, yielding a no-argument click handler.
 */
package com.teltelio.alarm.ui

import com.teltelio.alarm.data.Alarm

private class OpenAlarmEditor(
    private val onEditAlarm: (Alarm) -> Unit,
    private val alarm: Alarm,
) : () -> Unit {
    override fun invoke() {
        onEditAlarm(alarm)
    }
}
