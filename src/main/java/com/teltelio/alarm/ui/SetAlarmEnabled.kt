/*
 * Adapts a switch's Boolean callback to ClockViewModel.setEnabled for one fixed alarm.
 */
package com.teltelio.alarm.ui

import com.teltelio.alarm.data.Alarm

private class SetAlarmEnabled(
    private val vm: ClockViewModel,
    private val alarm: Alarm,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        vm.setEnabled(alarm, enabled)
    }
}
