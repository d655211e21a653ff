/*
 * Builds the two dropdown entries of an alarm card's menu: one that toggles the alarm's skip-once
 * flag and one that deletes the alarm. Each click first closes the menu by writing false to the
 * shared menuOpen state, then calls a callback passed in by the caller, so the alarm itself is
 * changed outside this class. The label, icon and colors of the first entry follow alarm.skipOnce
 * as it was when composed.
 */
package com.teltelio.alarm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.data.RepeatType

private class AlarmCardMenu(
    private val alarm: Alarm,
    private val onClearSkipOnce: () -> Unit,
    private val onSkipOnce: () -> Unit,
    private val onDelete: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The skip entry can be clicked only for an enabled alarm whose repeatType is not ONCE.
        // Otherwise it is greyed out, whatever skipOnce holds.
        val skipAllowed = alarm.enabled && alarm.repeatType != RepeatType.ONCE

        // One item serves both directions. When skipOnce is already set, it shows the undo icon
        // and label in the primary color and calls onClearSkipOnce. Otherwise it shows the skip
        // icon and label in default colors and calls onSkipOnce.
        DropdownMenuItem(
            text = {
                Text(
                    if (alarm.skipOnce) "取消跳过(最近一次正常响铃)" else "取消最近一次响铃",
                    color = if (alarm.skipOnce) MaterialTheme.colorScheme.primary else Color.Unspecified,
                )
            },
            onClick = {
                menuOpen.value = false
                if (alarm.skipOnce) onClearSkipOnce() else onSkipOnce()
            },
            leadingIcon = {
                Icon(
                    imageVector = if (alarm.skipOnce) Icons.AutoMirrored.Filled.Undo else Icons.Filled.SkipNext,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (alarm.skipOnce) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                )
            },
            enabled = skipAllowed,
        )
        // Delete has no enabled condition, so it stays clickable even for disabled or one-time
        // alarms, and it is drawn in the theme's error color.
        DropdownMenuItem(
            text = { Text("\u5220\u9664", color = MaterialTheme.colorScheme.error) },
            onClick = {
                menuOpen.value = false
                onDelete()
            },
            leadingIcon = {
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
            },
        )
    }
}
