/*
 * Root composable of MainActivity. It gets the ClockViewModel from the App and shows nothing until
 * the stored onboarding flag arrives, the first-run guide while it is false, and afterwards a
 * bottom bar of tabs for the alarm list, the holiday schedule and the settings. The alarm editor
 * replaces the tabs while an alarm is being added or edited.
 */
package com.teltelio.alarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.ui.AlarmEditorScreen
import com.teltelio.alarm.ui.AlarmListScreen
import com.teltelio.alarm.ui.ClockViewModel
import com.teltelio.alarm.ui.HolidayScreen
import com.teltelio.alarm.ui.SettingsScreen

/**
 * The order of these entries is the tab index that MainTabs matches: 0 opens the alarm list, 1 the
 * holiday schedule, and any other index the settings. Reordering the list needs the same change in
 * that when.
 */
private val TABS = listOf(
    Tab("闹钟", Icons.Filled.Alarm, Icons.Outlined.Alarm),
    Tab("调休", Icons.Filled.CalendarMonth, Icons.Outlined.CalendarMonth),
    Tab("设置", Icons.Filled.Settings, Icons.Outlined.Settings),
)

@Composable
fun MainRoot() {
    // The cast throws ClassCastException unless the application context is an App.
    val app = LocalContext.current.applicationContext as App
    // viewModel scopes the instance to the nearest ViewModelStoreOwner. Recompositions and
    // configuration changes therefore reuse one ClockViewModel, and the factory runs only when
    // none exists yet.
    val vm: ClockViewModel = viewModel(factory = ClockViewModel.factory(app))
    val onboarded by vm.onboarded.collectAsState()
    // With null nothing is drawn, so a user who already finished the guide does not see it flash
    // while the flag loads.
    when (onboarded) {
        null -> Unit
        // Once completeOnboarding makes onboarded emit true, recomposition replaces the guide with
        // MainTabs.
        false -> GuideScreen(onDone = { vm.completeOnboarding() })
        true -> MainTabs(vm)
    }
}

@Composable
private fun MainTabs(vm: ClockViewModel) {
    // rememberSaveable keeps the chosen tab across recreation. editing uses plain remember, so an
    // open editor and its edits are lost when the activity is recreated.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // Non-null while the editor is open: a new alarm with defaults, or the tapped one.
    var editing by remember { mutableStateOf<Alarm?>(null) }
    // Both editor callbacks set editing back to null, which recomposes into the tabs on the same
    // selected tab; onSave first hands the edited copy to upsertAlarm.
    editing?.let { alarm ->
        AlarmEditorScreen(alarm, onCancel = { editing = null }, onSave = { vm.upsertAlarm(it); editing = null })
        // let is inline, so this return leaves MainTabs itself; while editing, the Scaffold and
        // its tabs are not composed at all.
        return
    }
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            NavigationBar {
                // i is both the value compared with selected and the value stored on click, so the
                // selected item shows its filled icon and the rest show outlined ones.
                TABS.forEachIndexed { i, tab ->
                    NavigationBarItem(
                        selected = selected == i,
                        onClick = { selected = i },
                        icon = { Icon(if (selected == i) tab.filled else tab.outlined, contentDescription = null) },
                        label = { Text(tab.title) },
                    )
                }
            }
        },
    ) { inner ->
        Box(Modifier.padding(inner)) {
            when (selected) {
                // A new alarm starts at 07:00 with Alarm's other defaults; its id is 0, which the
                // editor's title check reads as adding rather than editing.
                0 -> AlarmListScreen(vm, onAddAlarm = { editing = Alarm(hour = 7, minute = 0) }, onEditAlarm = { editing = it })
                1 -> HolidayScreen(vm)
                else -> SettingsScreen(vm)
            }
        }
    }
}

/** 首次使用引导:说明用途,并提醒关闭系统自带时钟里的闹钟。 */
@Composable
private fun GuideScreen(onDone: () -> Unit) {
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(28.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("欢迎使用调休闹钟", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(16.dp))
        // Workday alarms follow the State Council holiday schedule: they stay silent on statutory
        // holidays and ring on make-up weekend workdays, and both rules can be changed in
        // settings.
        Text(
            "「工作日」闹钟自动跟随国务院放假安排:法定假日不响,调休补班的周末照常响;休息日和补班策略可在「设置」里调整。",
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(12.dp))
        // The tertiary colour marks the warning to turn off the system clock's own alarms, since
        // those keep ringing by the old rules.
        Text(
            "重要:请关闭系统自带「时钟」里的闹钟,由本App接管叫醒,否则系统闹钟仍按老规则响",
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(32.dp))
        // onDone is completeOnboarding from MainRoot; the tests pass the guide by tapping this
        // button's text.
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("开始使用") }
    }
}
