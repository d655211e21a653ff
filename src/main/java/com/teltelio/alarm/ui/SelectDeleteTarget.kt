/*
 * Stores its alarm in the shared deleteTarget state rather than deleting it, leaving observers of
 * that state to act.
 */
package com.teltelio.alarm.ui

import androidx.compose.runtime.MutableState

import com.teltelio.alarm.data.Alarm

private class SelectDeleteTarget(
    private val alarm: Alarm,
    private val deleteTarget: MutableState<Alarm?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = alarm
    }
}
