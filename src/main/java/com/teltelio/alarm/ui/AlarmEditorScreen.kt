/*
 * Editor for the alarm fields a user sets: time, label, repeat type with its weekdays, ringing on
 * statutory holidays and vibration. It edits a local copy and hands it to onSave; cancel and back
 * leave the stored alarm as it was.
 */
package com.teltelio.alarm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.data.RepeatType
import com.teltelio.alarm.ui.components.GroupCard
import com.teltelio.alarm.ui.components.GroupLabel
import com.teltelio.alarm.ui.components.OneUiSwitch
import com.teltelio.alarm.ui.components.ScreenHeader
import com.teltelio.alarm.ui.components.TimeWheelPicker

/**
 * Pair order sets the chip order, and a tapped chip's index is mapped back through this list; for
 * example, the third chip (index 2) gives WORKDAY.
 */
private val REPEAT_LABELS = listOf(
    RepeatType.ONCE to "仅一次",
    RepeatType.DAILY to "每天",
    RepeatType.WORKDAY to "工作日",
    RepeatType.WEEKLY to "自选星期",
)

@Composable
fun AlarmEditorScreen(initial: Alarm, onCancel: () -> Unit, onSave: (Alarm) -> Unit) {
    // Keyed on initial, so passing a different alarm restarts the local copy. Every change goes
    // through copy, so initial stays untouched and nothing reaches the caller until onSave.
    var alarm by remember(initial) { mutableStateOf(initial) }
    // System back runs the same onCancel as the cancel button and drops the local edits.
    BackHandler(onBack = onCancel)
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        // Id 0 marks an alarm that is not yet stored, like the one MainTabs creates for the add
        // button.
        ScreenHeader(if (initial.id == 0L) "添加闹钟" else "编辑闹钟")
        // The wheel reports hour and minute together, so both fields are replaced in one copy.
        TimeWheelPicker(alarm.hour, alarm.minute, Modifier.padding(horizontal = 48.dp)) { h, m ->
            alarm = alarm.copy(hour = h, minute = m)
        }

        GroupLabel("标签")
        GroupCard(Modifier.padding(horizontal = 16.dp)) {
            OutlinedTextField(
                value = alarm.label,
                onValueChange = { alarm = alarm.copy(label = it) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("例如:上班") },
                singleLine = true,
            )
        }

        GroupLabel("重复")
        GroupCard(Modifier.padding(horizontal = 16.dp)) {
            // Both lists are built in the same order, so the chip whose type equals
            // alarm.repeatType is the one shown selected.
            ChipRow(REPEAT_LABELS.map { it.second }, REPEAT_LABELS.map { alarm.repeatType == it.first }) { i ->
                alarm = alarm.copy(repeatType = REPEAT_LABELS[i].first)
            }
            // Choosing another type changes repeatType alone, so weeklyDays keeps its set and the
            // same days reappear if WEEKLY is picked again.
            if (alarm.repeatType == RepeatType.WEEKLY) {
                // For example, toggling day 6 on {1, 6} gives {1}, and toggling it again gives {1,
                // 6}.
                WeekdayChips(alarm.weeklyDays) { alarm = alarm.copy(weeklyDays = toggled(alarm.weeklyDays, it)) }
            }
        }

        Spacer(Modifier.height(12.dp))
        GroupCard(Modifier.padding(horizontal = 16.dp)) {
            // For ONCE and DAILY the switch is hidden, but ringOnHoliday keeps whatever value it
            // had and is saved with it.
            if (alarm.repeatType == RepeatType.WORKDAY || alarm.repeatType == RepeatType.WEEKLY) {
                SwitchRow("法定假日也响", alarm.ringOnHoliday) { alarm = alarm.copy(ringOnHoliday = it) }
            }
            SwitchRow("振动", alarm.vibrate) { alarm = alarm.copy(vibrate = it) }
        }

        Row(
            Modifier.fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("取消") }
            // onSave gets the whole edited copy, id included, so an edited alarm keeps its
            // identity when it is stored.
            Button(onClick = { onSave(alarm) }, modifier = Modifier.weight(1f)) { Text("保存") }
        }
    }
}

/** 周一…周日七个可多选的芯片,点一下报告该 ISO 周几(1–7)。 */
@Composable
fun WeekdayChips(selected: Set<Int>, onToggle: (Int) -> Unit) {
    // Chip indexes run from 0 to 6, so the fifth chip (index 4) reports day 5, and the selection
    // for day d sits at index d − 1.
    ChipRow((1..7).map { dayCn(it) }, (1..7).map { it in selected }) { i -> onToggle(i + 1) }
}

/** days with day added, or removed when it is already there. */
fun toggled(days: Set<Int>, day: Int): Set<Int> = if (day in days) days - day else days + day

/**
 * FlowRow wraps the chips onto a new line when the width runs out. selected is read at every
 * label's index, so it must be at least as long as labels.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChipRow(labels: List<String>, selected: List<Boolean>, onClick: (Int) -> Unit) {
    FlowRow(
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        labels.forEachIndexed { i, label ->
            FilterChip(
                selected = selected[i],
                onClick = { onClick(i) },
                label = { Text(label) },
                shape = RoundedCornerShape(50),
            )
        }
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the free width, which pushes the switch to the end of the
        // row.
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.width(12.dp))
        OneUiSwitch(checked = checked, onCheckedChange = onChange)
    }
}
