/*
 * Renders the alarm list screen: a header naming the soonest upcoming ring, two chips showing how
 * today and tomorrow are classified, then either an empty-state hint or one card per alarm, with a
 * centered add button and a snackbar above it. All data comes from ClockViewModel flows collected
 * as Compose state, so any emission redraws the parts that read it. User actions go back either as
 * ViewModel calls or through the onAddAlarm/onEditAlarm callbacks. A local clock value ticks every
 * 20 seconds and feeds both the relative "time left" text and the today/tomorrow dates. Deletion
 * takes two steps: a card only records a target, and a confirmation dialog performs the ViewModel
 * delete.
 */
package com.teltelio.alarm.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.data.AppSettings
import com.teltelio.alarm.data.HolidayData
import com.teltelio.alarm.logic.WorkdayCalculator
import com.teltelio.alarm.ui.components.OneUiSwitch
import com.teltelio.alarm.ui.components.ScreenHeader
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.LocalDateTime

// ============ 主列表 ============
@Composable
fun AlarmListScreen(
    vm: ClockViewModel,
    onAddAlarm: () -> Unit,
    onEditAlarm: (Alarm) -> Unit,
) {
    // Each collectAsState turns a ViewModel flow into state read during composition, so a new
    // alarm list, settings object, holiday table or trigger map recomposes whatever below depends
    // on it.
    val alarms by vm.alarms.collectAsState()
    val settings by vm.settings.collectAsState()
    val holidayData by vm.holidayData.collectAsState()
    val nextTriggers by vm.nextTriggers.collectAsState()

    // 每 20 秒 tick 一次,用于刷新「还有 X」相对时间
    var now by remember { mutableStateOf(LocalDateTime.now()) }
    // Keyed on Unit, this loop starts once when the screen enters composition and is cancelled
    // when it leaves. Because the day chips also take their dates from now, they roll over to the
    // new day within 20 seconds of midnight.
    LaunchedEffect(Unit) {
        while (true) { now = LocalDateTime.now(); delay(20_000) }
    }

    // A non-null value here is what shows the delete confirmation dialog at the end of this
    // function; setting it back to null hides the dialog.
    var deleteTarget by remember { mutableStateOf<Alarm?>(null) }

    // 保存反馈:ViewModel 发出消息后在这里用 Snackbar 显示
    val snackbarHostState = remember { SnackbarHostState() }
    val saveMessage by vm.saveMessage.collectAsState()
    // The effect restarts whenever saveMessage changes. showSnackbar suspends until the snackbar
    // is dismissed or times out, and only then is the message consumed. If a new message arrives
    // first, the running call is cancelled and the new text is shown instead.
    LaunchedEffect(saveMessage) {
        saveMessage?.let {
            snackbarHostState.showSnackbar(it)
            vm.consumeSaveMessage()
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The subtitle uses the earliest next trigger across all alarms. Alarms with no
            // scheduled ring map to null and are dropped, and when nothing remains, nextLine
            // receives null and shows the add-an-alarm prompt.
            ScreenHeader(
                title = "闹钟",
                subtitle = nextLine(now, nextTriggers.values.filterNotNull().minOrNull()),
            )

            // 今明日平铺状态(非"今日状态"的摘要卡):一眼看完两天会不会响
            Row(
                modifier = Modifier.padding(start = 24.dp, end = 0.dp, top = 4.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both chips use the ticking now rather than a date fixed at first composition, so
                // tomorrow is always today plus one.
                val today = now.toLocalDate()
                DaySummaryChip(
                    "今天",
                    WorkdayCalculator.describeDay(today, holidayData),
                )
                DaySummaryChip(
                    "明天",
                    WorkdayCalculator.describeDay(today.plusDays(1), holidayData),
                )
            }

            // weight(1f) on this placeholder column, and on the list in the other branch, makes it
            // fill all height left under the header and chips.
            if (alarms.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Surface(
                        modifier = Modifier.size(96.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) { }
                    Spacer(Modifier.height(20.dp))
                    Text("还没有闹钟", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "点下方 + 添加,重复选「工作日」\n调休补班的周末也会自动响",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        lineHeight = 22.sp,
                    )
                    Spacer(Modifier.height(14.dp))
                    // 关键提醒:系统自带时钟里的闹钟需由用户关闭,否则会按老规则继续响
                    Text(
                        "重要:请关闭系统自带「时钟」里的闹钟,\n由本App接管叫醒,否则系统闹钟仍按老规则响",
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodySmall,
                        lineHeight = 20.sp,
                    )
                }
            } else {
                // The 108dp bottom content padding lets the last card scroll clear of the add
                // button, which ends 20 + 62 = 82dp above the bottom edge.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 108.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying items by alarm id keeps each card's remembered state, such as an open
                    // menu, attached to the same alarm when the list reorders or shrinks.
                    // nextTriggers may hold no entry or null for an alarm, and the card then shows
                    // its no-plan text.
                    items(alarms, key = { it.id }) { alarm ->
                        AlarmCard(
                            alarm = alarm,
                            settings = settings,
                            holidayData = holidayData,
                            nextTrigger = nextTriggers[alarm.id],
                            onToggle = { vm.setEnabled(alarm, it) },
                            onClick = { onEditAlarm(alarm) },
                            onSkipOnce = { vm.skipOnce(alarm) },
                            onClearSkipOnce = { vm.clearSkipOnce(alarm) },
                            onDelete = { deleteTarget = alarm },
                        )
                    }
                }
            }
        }

        // 悬浮添加按钮:屏幕正中底部(不靠右)
        FloatingActionButton(
            onClick = onAddAlarm,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 20.dp)
                .size(62.dp),
            shape = CircleShape,
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) {
            Text("添加")
        }

        // 保存反馈 Snackbar(落在 FAB 上方)
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 100.dp),
        )
    }

    // 删除确认
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.deleteAlarm(target.id); deleteTarget = null
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("取消") } },
            title = { Text("删除闹钟") },
            text = {
                Text("确定删除 ${target.timeText()} ${if (target.label.isBlank()) "" else "「${target.label}」"}吗?")
            },
        )
    }
}

/**
 * Builds the header subtitle from the soonest trigger, or a prompt when there is none.
 */
private fun nextLine(now: LocalDateTime, next: LocalDateTime?): String {
    if (next == null) return "添加一个闹钟,智能跟随调休"
    val rel = relTime(now, next)
    // describeNextTrigger is called here with null holiday data, and only the text before the
    // first " · " is kept; if that separator is absent, substringBefore returns the whole string.
    return "下一次响铃 · ${WorkdayCalculator.describeNextTrigger(next, null).substringBefore(" · ")}(还有 $rel)"
}

@Composable
private fun DaySummaryChip(prefix: String, description: String) {
    // A description starting with 休 gets tertiary container colors, one starting with 班 gets
    // primary container colors, and anything else gets neutral surfaceVariant. The two when blocks
    // must test the same prefixes so the text color always matches its background.
    val accent = when {
        description.startsWith("休") -> MaterialTheme.colorScheme.tertiaryContainer
        description.startsWith("班") -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val onColor = when {
        description.startsWith("休") -> MaterialTheme.colorScheme.onTertiaryContainer
        description.startsWith("班") -> MaterialTheme.colorScheme.onPrimaryContainer
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // RoundedCornerShape(50) is a percentage, so the corners take half the height and the chip
    // becomes a full pill.
    Surface(shape = RoundedCornerShape(50), color = accent) {
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 14.dp, top = 7.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The prefix uses the same content color at 75% alpha, so it reads as secondary to the
            // bold description.
            Text(prefix, color = onColor.copy(alpha = 0.75f), fontSize = 12.sp)
            Spacer(Modifier.width(6.dp))
            Text(description, color = onColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Formats the gap as days plus hours, hours plus minutes, or minutes alone. For example, 26 h 5
 * min gives h = 26 ≥ 24, which yields "1 天 2 小时" with the minutes dropped. A gap of 90 min gives
 * "1 小时 30 分钟". A gap of 40 s gives "0 分钟", because toMinutes truncates.
 */
private fun relTime(from: LocalDateTime, to: LocalDateTime): String {
    val d = Duration.between(from, to)
    val h = d.toHours()
    val m = d.toMinutes() % 60
    return when {
        h >= 24 -> "${d.toDays()} 天 ${h % 24} 小时"
        h > 0 -> "$h 小时 $m 分钟"
        else -> "$m 分钟"
    }
}

// ============ 闹钟卡片 (极简:时间 + 标签 + 下次响铃 + 开关 + ⋮) ============
@Composable
internal fun AlarmCard(
    alarm: Alarm,
    settings: AppSettings,
    holidayData: HolidayData,
    nextTrigger: LocalDateTime?,
    onToggle: (Boolean) -> Unit,
    onClick: () -> Unit,
    onSkipOnce: () -> Unit,
    onClearSkipOnce: () -> Unit,
    onDelete: () -> Unit,
) {
    // menuOpen is remembered per card slot, so opening one card's menu leaves every other card's
    // menu closed.
    var menuOpen by remember { mutableStateOf(false) }
    // Disabled alarms draw their large time in the muted variant color; the icon and text of the
    // next-ring row below follow the same enabled check.
    val timeColor = if (alarm.enabled) MaterialTheme.colorScheme.onSurface
    else MaterialTheme.colorScheme.onSurfaceVariant

    // Tapping anywhere on the card surface calls onClick, which the list wires to onEditAlarm for
    // this alarm.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(26.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(start = 22.dp, top = 16.dp, end = 12.dp, bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 左:标签/重复规则 + 大时间 + 下次响铃
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                // 标签行:空标签时用重复规则兜底,绝不渲染空串。
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // ifBlank also treats whitespace-only labels as empty, so the repeat summary
                    // fills the slot and the row never shows blank text.
                    val labelText = alarm.label.ifBlank { repeatSummary(alarm, settings, holidayData) }
                    Text(
                        labelText,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                    )
                    // 有自定义标签时,把重复规则作为副文案跟在后面(避免丢失周期信息)
                    if (alarm.label.isNotBlank()) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            repeatSummary(alarm, settings, holidayData),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                    }
                }
                // Bottom alignment keeps the large time text on a shared baseline region if more
                // items are added to this row.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        alarm.timeText(),
                        fontSize = 54.sp,
                        fontWeight = FontWeight.Normal,
                        letterSpacing = (-1.5).sp,
                        lineHeight = 62.sp,
                        color = timeColor,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // 「下次」行在时间正下方
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Outlined.AccessTime, null,
                        Modifier.size(13.dp),
                        tint = if (alarm.enabled) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(4.dp))
                    // A null trigger means no scheduled ring, which is shown as fixed text.
                    // Otherwise describeNextTrigger receives the real holiday data, unlike the
                    // header, which passes null and trims its result.
                    val nextText = if (nextTrigger == null) "暂无响铃计划"
                    else "下次 ${WorkdayCalculator.describeNextTrigger(nextTrigger, holidayData)}"
                    Text(
                        nextText,
                        fontSize = 12.sp,
                        color = if (alarm.enabled) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
            // 右:开关 + ⋮
            Box {
                // The switch passes the new checked value straight to onToggle, which the list
                // turns into vm.setEnabled with this alarm.
                OneUiSwitch(checked = alarm.enabled, onCheckedChange = onToggle)
            }
            Box {
                // The DropdownMenu sits in the same Box as this button, so it opens anchored to
                // the button's position.
                IconButton(
                    onClick = { menuOpen = true },
                    modifier = Modifier.size(36.dp),
                ) {
                    Text("更多", fontSize = 11.sp)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // skipOnce decides which single skip action is offered: restore when a
                    // skip is pending, skip otherwise. Each item runs its callback and then closes
                    // the menu.
                    if (alarm.skipOnce) {
                        DropdownMenuItem(
                            text = { Text("恢复下次响铃") },
                            leadingIcon = { Icon(Icons.Outlined.Restore, null) },
                            onClick = { onClearSkipOnce(); menuOpen = false },
                        )
                    } else {
                        DropdownMenuItem(
                            text = { Text("跳过下一次") },
                            leadingIcon = { Icon(Icons.Outlined.NotificationsOff, null) },
                            onClick = { onSkipOnce(); menuOpen = false },
                        )
                    }
                    HorizontalDivider()
                    // Delete only calls onDelete, which sets deleteTarget in the list screen; the
                    // alarm is removed after the user confirms in the dialog.
                    DropdownMenuItem(
                        text = { Text("删除") },
                        leadingIcon = { Icon(Icons.Outlined.Delete, null) },
                        onClick = { onDelete(); menuOpen = false },
                    )
                }
            }
        }
    }
}
