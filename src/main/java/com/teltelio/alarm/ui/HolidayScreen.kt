/*
 * Renders a holiday-schedule screen from the view model's holiday data. The screen has a header
 * with a refresh button or spinner, a row of year chips, a 14-day strip of off/work dots and one
 * card per holiday for the chosen year. HolidayScreen collects the data, the refresh flag and the
 * refresh message as state, then passes the data to UpcomingStrip and HolidayGroups, which read it
 * through judge and daysOfYear. The chosen year is local UI state; when the data lacks that year,
 * a HolidayYearStatus card takes the place of the strip and the groups. A refresh message is shown
 * once as a snackbar and then handed back to the view model.
 */
package com.teltelio.alarm.ui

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teltelio.alarm.data.HolidayData
import com.teltelio.alarm.data.HolidayDay
import com.teltelio.alarm.logic.WorkdayCalculator
import com.teltelio.alarm.ui.components.GroupCard
import com.teltelio.alarm.ui.components.OffWorkBadge
import com.teltelio.alarm.ui.components.OffWorkDot
import com.teltelio.alarm.ui.components.ScreenHeader

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * The pattern prints month and day without zero padding, each followed by its Chinese unit, so the
 * fifth of March becomes 3月5日.
 */
private val MD_FORMAT = DateTimeFormatter.ofPattern("M月d日")

@Composable
fun HolidayScreen(vm: ClockViewModel) {
    // Each collectAsState call recomposes the screen whenever the view model emits a new value.
    val data by vm.holidayData.collectAsState()
    val refreshing by vm.refreshing.collectAsState()
    val refreshMessage by vm.refreshMessage.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // today is read again on every recomposition, so the year chips and the 14-day strip follow
    // the device date at each redraw.
    val today = LocalDate.now()
    val year = today.year
    // remember keeps the chip choice across recompositions; the current year is only its starting
    // value.
    var selectedYear by remember { mutableIntStateOf(year) }

    // The effect is keyed on the message, so it restarts when a different message arrives.
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is
    // consumeRefreshMessage called.
    LaunchedEffect(refreshMessage) {
        refreshMessage?.let {
            snackbarHostState.showSnackbar(it)
            vm.consumeRefreshMessage()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // weight(1f) gives the header all the width left over, which pushes the spinner or the
            // button to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)) {
                    ScreenHeader(
                        "调休",
                        "国务院年度放假安排 · 每日自动同步",
                    )
                }
                // While a refresh runs, the spinner takes the button's place, so this screen
                // offers no way to start a second refresh during one.
                if (refreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(end = 24.dp)
                            .size(22.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceVariant) {
                        IconButton(onClick = vm::refreshHolidays) {
                            Icon(
                                Icons.Default.Refresh,
                                contentDescription = "更新调休",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // The spacer gives the button a right margin, as the end padding does for the
                    // spinner.
                    Spacer(Modifier.width(16.dp))
                }
            }

            // 年份筛选
            Row(
                modifier = Modifier.padding(start = 24.dp, top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The range is inclusive, so it always yields three chips: the year before the
                // current one, the current year and the year after.
                for (y in (year - 1)..(year + 1)) {
                    FilterChip(
                        selected = selectedYear == y,
                        onClick = { selectedYear = y },
                        label = { Text("${y}年") },
                        shape = RoundedCornerShape(50),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = MaterialTheme.colorScheme.primary,
                            selectedLabelColor = Color.White,
                        ),
                    )
                }
                // The hint is tied to next year's data only, whichever chip is selected.
                if (!data.hasYear(year + 1)) {
                    Text(
                        text = "${year + 1} 年安排公布后自动获取",
                        modifier = Modifier.align(Alignment.CenterVertically),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The strip and the groups show only when the selected year's data is present;
            // otherwise the status card is shown in their place.
            if (data.hasYear(selectedYear)) {
                Spacer(Modifier.height(16.dp))
                // The strip always starts from today, whatever year is selected.
                UpcomingStrip(today, data)
                Spacer(Modifier.height(20.dp))
                HolidayGroups(selectedYear, data)
            } else {
                Spacer(Modifier.height(20.dp))
                GroupCard(modifier = Modifier.padding(horizontal = 16.dp)) {
                    HolidayYearStatus(vm, selectedYear)
                }
            }

            Spacer(Modifier.height(20.dp))
            GroupCard(modifier = Modifier.padding(horizontal = 16.dp)) { DataSourceNote() }
            Spacer(Modifier.height(28.dp))
        }
    }
}

@Composable
private fun UpcomingStrip(today: LocalDate, data: HolidayData) {
    Column {
        Text(
            text = "未来 14 天",
            modifier = Modifier.padding(start = 24.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Offsets 0 to 13 give fourteen dates, starting with today. The list is built again on
            // each composition of the strip.
            items((0 until 14).map { today.plusDays(it.toLong()) }) { date ->
                val verdict = data.judge(date)
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surface,
                    shadowElevation = 1.dp,
                ) {
                    Column(
                        modifier = Modifier.width(52.dp).padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // removePrefix strips the leading 周 from weekCn's label and leaves the
                        // text unchanged when that prefix is absent.
                        Text(
                            text = WorkdayCalculator.weekCn(date).removePrefix("周"),
                            fontSize = 10.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            text = "${date.dayOfMonth}",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(4.dp))
                        // The dot shows judge's isOffDay verdict for that date.
                        OffWorkDot(
                            isOff = verdict.isOffDay,
                            modifier = Modifier.size(6.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun HolidayGroups(year: Int, data: HolidayData) {
    // 按假日名称分组，保持日期顺序
    val days = remember(year, data) {
        // date is a String, so this sort is lexicographic; that matches calendar order for the
        // zero-padded ISO dates that LocalDate.parse in dayLine reads.
        data.daysOfYear(year).sortedBy { it.date }
    }
    // distinct keeps the first occurrence, so groups follow the date of each holiday's earliest
    // day. Each filter keeps the sorted order. For example, days A(X), B(Y), C(X) become X=[A, C]
    // and Y=[B]. The result is cached until days changes.
    val groups = remember(days) {
        days.map { it.name }.distinct().map { name -> name to days.filter { it.name == name } }
    }
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Every day in a group that is not an off day counts as a make-up workday. For example, 7
        // items with 5 off give 5 rest and 2 make-up.
        groups.forEach { (name, items) ->
            val restCount = items.count { it.isOffDay }
            GroupCard {
                Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = name, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "放 $restCount 天 · 补 ${items.size - restCount} 天",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    items.forEach { day ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = dayLine(day),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            OffWorkBadge(day.isOffDay, size = 24.dp, textSize = 12)
                        }
                    }
                }
            }
        }
    }
}

private fun dayLine(day: HolidayDay): String {
    // When day.date cannot be parsed, the raw string is returned as it is, so malformed entries
    // still show up instead of throwing.
    val date = runCatching { LocalDate.parse(day.date) }.getOrNull() ?: return day.date
    // The line joins the formatted date and the weekday label, for example 3月5日 followed by
    // weekCn's result for that date.
    return "${date.format(MD_FORMAT)} ${WorkdayCalculator.weekCn(date)}"
}

/** 所选年份尚无数据时的提示卡:说明情况并可手动获取该年安排。 */
@Composable
private fun HolidayYearStatus(vm: ClockViewModel, year: Int) {
    val refreshing by vm.refreshing.collectAsState()
    Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
        Text(text = "暂无 ${year} 年放假安排", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            text = "国务院公布后每日自动同步,也可以现在手动获取",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        if (refreshing) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        } else {
            TextButton(onClick = { vm.refreshHolidays(setOf(year)) }) { Text("获取 ${year} 年安排") }
        }
    }
}

/** 数据来源说明。 */
@Composable
private fun DataSourceNote() {
    Text(
        text = "数据来源:国务院办公厅年度节假日安排通知,经公开节假日接口获取;每日自动同步,内置当年数据离线可用。",
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
