/*
 * Renders one alarm row of a lazy list by reading the current settings, holiday data and
 * next-trigger map from shared Compose state and handing them, with per-alarm callbacks, to
 * AlarmCard. The callbacks route to the view model or the edit lambda, or set the shared deletion
 * target.
 */
package com.teltelio.alarm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.data.AppSettings
import com.teltelio.alarm.data.HolidayData
import java.time.LocalDateTime

class AlarmListItemContent(
    private val items: List<Alarm>,
    private val vm: ClockViewModel,
    private val onEditAlarm: (Alarm) -> Unit,
    private val settingsDelegate: State<AppSettings>,
    private val holidayDataDelegate: State<HolidayData>,
    private val nextTriggersDelegate: State<Map<Long, LocalDateTime?>>,
    private val deleteTargetDelegate: MutableState<Alarm?>,
) {
    /**
     * Reading each State value here lets Compose recompose the row when that value changes; index
     * must lie within items, or items[index] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val alarm = items[index]
        val settings = settingsDelegate.value
        val holidayData = holidayDataDelegate.value
        val triggers = nextTriggersDelegate.value
        // Null when the map has no entry for this alarm id, and AlarmCard receives that null as
        // is.
        val next = triggers[alarm.id]
        // Each remember is keyed on what its lambda captures, so the same lambda instance is
        // reused across recompositions until vm, onEditAlarm or the alarm object changes.
        val onToggle: (Boolean) -> Unit = remember(vm, alarm) { { enabled -> vm.setEnabled(alarm, enabled) } }
        val onEdit = remember(onEditAlarm, alarm) { { onEditAlarm(alarm) } }
        val onClearSkip: () -> Unit = remember(vm, alarm) { { vm.clearSkipOnce(alarm) } }
        val onSkip: () -> Unit = remember(vm, alarm) { { vm.skipOnce(alarm) } }
        // Marks this alarm as pending deletion so the confirm dialog shows.
        val onRequestDelete = remember(alarm) { { deleteTargetDelegate.value = alarm } }
        AlarmCard(
            alarm = alarm, settings = settings, holidayData = holidayData, nextTrigger = next,
            onToggle = onToggle, onClick = onEdit, onSkipOnce = onSkip,
            onClearSkipOnce = onClearSkip, onDelete = onRequestDelete,
        )
    }
}
