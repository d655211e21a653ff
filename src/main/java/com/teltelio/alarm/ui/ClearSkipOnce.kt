/*
 * Click handler passing its fixed alarm to ClockViewModel.clearSkipOnce, taking no arguments.
 */
package com.teltelio.alarm.ui

import com.teltelio.alarm.data.Alarm

private class ClearSkipOnce(
    private val vm: ClockViewModel,
    private val alarm: Alarm,
) : () -> Unit {
    override fun invoke() {
        vm.clearSkipOnce(alarm)
    }
}
