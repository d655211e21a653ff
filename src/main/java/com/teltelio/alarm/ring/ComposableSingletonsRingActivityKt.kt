/*
 * Holds two reusable composable icon lambdas: a 30 dp snooze icon with no content description, and
 * a 34 dp alarm-off icon labelled for accessibility.
 */
package com.teltelio.alarm.ring

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlarmOff
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("unused")
object ComposableSingletonsRingActivityKt {
    /**
     * The null contentDescription makes accessibility services treat this icon as decorative.
     */
    @JvmField
    var snoozeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Snooze,
            modifier = Modifier.size(30.dp),
            contentDescription = null,
        )
    }

    /**
     * Screen readers announce the contentDescription string for this icon.
     */
    @JvmField
    var alarmOffIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.AlarmOff,
            modifier = Modifier.size(34.dp),
            contentDescription = "关闭闹钟",
        )
    }
}
