/*
 * Settings tab: the user's weekly rest pattern (with custom rest days) and the make-up workday
 * strategy. Each choice is saved through ClockViewModel.updateSettings, which reschedules every
 * alarm, so the workday alarms follow at once. A last group shows the holiday years the app holds
 * and when a refresh last fetched one; the time is read again each time the tab shows.
 */
package com.teltelio.alarm.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.teltelio.alarm.App
import com.teltelio.alarm.data.MakeupStrategy
import com.teltelio.alarm.data.RestPattern
import com.teltelio.alarm.ui.components.GroupCard
import com.teltelio.alarm.ui.components.GroupLabel
import com.teltelio.alarm.ui.components.ScreenHeader
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun SettingsScreen(vm: ClockViewModel) {
    val settings by vm.settings.collectAsState()
    val app = LocalContext.current.applicationContext as App
    val updatedAt by vm.holidayUpdatedAt.collectAsState()
    // A refresh on the holiday tab meanwhile shows here once the tab is opened again.
    LaunchedEffect(Unit) { vm.refreshHolidayTimestamp() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader("设置", "休息日与调休补班决定「工作日」闹钟哪天响")

        GroupLabel("休息日")
        GroupCard(Modifier.padding(horizontal = 16.dp)) {
            RestPattern.entries.forEach { p ->
                ChoiceRow(p.label, null, settings.restPattern == p) { vm.updateSettings { it.copy(restPattern = p) } }
            }
            if (settings.restPattern == RestPattern.CUSTOM) {
                // Toggled on the stored value, so quick taps each count.
                WeekdayChips(settings.customRestDays) { day ->
                    vm.updateSettings { it.copy(customRestDays = toggled(it.customRestDays, day)) }
                }
            }
        }

        GroupLabel("调休补班")
        GroupCard(Modifier.padding(horizontal = 16.dp)) {
            MakeupStrategy.entries.forEach { s ->
                ChoiceRow(s.label, s.desc, settings.makeupStrategy == s) { vm.updateSettings { it.copy(makeupStrategy = s) } }
            }
        }

        GroupLabel("节假日数据")
        GroupCard(Modifier.padding(horizontal = 16.dp)) {
            listOf(
                "已有年份" to app.holidayRepo.cachedYears().sorted().joinToString("、") { "${it}年" },
                "最近更新" to if (updatedAt == 0L) "尚未更新,使用内置数据" else UPDATED_FORMAT.format(
                    Instant.ofEpochMilli(updatedAt).atZone(ZoneId.systemDefault())
                ),
            ).forEach { (title, value) ->
                TitleAndDesc(title, value, Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp))
            }
        }
        Spacer(Modifier.height(28.dp))
    }
}

private val UPDATED_FORMAT = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")

@Composable
private fun ChoiceRow(title: String, desc: String?, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        TitleAndDesc(title, desc, Modifier.padding(vertical = 8.dp))
    }
}

@Composable
private fun TitleAndDesc(title: String, desc: String?, modifier: Modifier) {
    Column(modifier) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        if (desc != null) {
            Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
