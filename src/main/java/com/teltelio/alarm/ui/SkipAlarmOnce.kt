/*
 * Click handler passing its fixed alarm to ClockViewModel.skipOnce, taking no arguments.
 */
package com.teltelio.alarm.ui

import com.teltelio.alarm.data.Alarm

private class SkipAlarmOnce(
    private val vm: ClockViewModel,
    private val alarm: Alarm,
) : () -> Unit {
    override fun invoke() {
        vm.skipOnce(alarm)
    }
}
