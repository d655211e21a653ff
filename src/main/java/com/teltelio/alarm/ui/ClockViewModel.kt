/*
 * Exposes alarm, settings, holiday and onboarding state to the UI as StateFlows, and turns user
 * actions into store writes followed by app.scheduleAll(), so the system alarms follow the stored
 * data. Every action is launched in viewModelScope. Save and refresh results are kept in one-shot
 * message flows until the matching consume call sets them back to null.
 */
package com.teltelio.alarm.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.teltelio.alarm.App
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.data.AppSettings
import com.teltelio.alarm.data.DayKind
import com.teltelio.alarm.data.HolidayData
import com.teltelio.alarm.logic.WorkdayCalculator
import com.teltelio.alarm.schedule.AlarmScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalDateTime

class ClockViewModel(private val app: App) : ViewModel() {

    /**
     * Shared eagerly, so the list stays current even when no screen is collecting it.
     */
    val alarms: StateFlow<List<Alarm>> =
        app.store.alarmsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Under WhileSubscribed this can still hold the default AppSettings() when nothing observes
     * it, which is why upsertAlarm reads settingsOnce() instead of settings.value.
     */
    val settings: StateFlow<AppSettings> =
        app.store.settingsFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppSettings())
    val holidayData: StateFlow<HolidayData> = app.holidayRepo.data
    /**
     * Null means the stored flag has not arrived yet, which is distinct from false.
     */
    val onboarded: StateFlow<Boolean?> =
        app.store.onboardedFlow.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()
    private val _refreshMessage = MutableStateFlow<String?>(null)
    val refreshMessage: StateFlow<String?> = _refreshMessage.asStateFlow()
    /**
     * Read once at construction and changed only by refreshHolidayTimestamp; refreshHolidays does
     * not update it.
     */
    private val _holidayUpdatedAt = MutableStateFlow(app.holidayRepo.lastUpdatedAt())
    val holidayUpdatedAt: StateFlow<Long> = _holidayUpdatedAt.asStateFlow()

    fun completeOnboarding() = viewModelScope.launch { app.store.setOnboarded() }
    fun refreshHolidayTimestamp() { _holidayUpdatedAt.value = app.holidayRepo.lastUpdatedAt() }

    /** 每个闹钟的下一次响铃时间。 */
    val nextTriggers: StateFlow<Map<Long, LocalDateTime?>> = combine(
        alarms, settings, holidayData
    ) { alarmList, s, h ->
        alarmList.associate { it.id to WorkdayCalculator.nextTrigger(it, s, h, LocalDateTime.now()) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    private val _saveMessage = MutableStateFlow<String?>(null)
    val saveMessage: StateFlow<String?> = _saveMessage.asStateFlow()

    /**
     * Writes the alarm, then computes its next trigger from fresh settings and the current holiday
     * data, then reschedules everything. Any exception from these steps becomes a failure message
     * instead of crashing the coroutine.
     */
    fun upsertAlarm(alarm: Alarm) = viewModelScope.launch {
        // 存/算/调度任一环出错,都要给出一条提示。
        try {
            app.store.upsertAlarm(alarm)
            val s = app.store.settingsOnce()
            val h = holidayData.value
            // A disabled alarm gets no trigger, so the message takes the first branch. An enabled
            // alarm with no future match takes the "no schedule" branch.
            val trigger = if (alarm.enabled) WorkdayCalculator.nextTrigger(alarm, s, h, LocalDateTime.now()) else null
            app.scheduleAll()
            // 保存后提示已保存的时间和下一次响铃时间。
            _saveMessage.value = when {
                !alarm.enabled -> "已保存(停用状态)"
                trigger != null -> "已保存 ${alarm.timeText()} · 下次响铃 ${WorkdayCalculator.describeNextTrigger(trigger, h)}"
                else -> "已保存 ${alarm.timeText()} · 暂无响铃计划"
            }
        } catch (e: Exception) {
            Log.e("TelteLio", "保存闹钟失败", e)
            // Falls back to the exception class name when the message is null.
            _saveMessage.value = "保存失败:${e.message ?: e.javaClass.simpleName}"
        }
    }

    /** 清掉已显示的保存提示。 */
    fun consumeSaveMessage() { _saveMessage.value = null }

    /**
     * Cancels the system alarm for this id before the record is removed, then reschedules the
     * remaining alarms.
     */
    fun deleteAlarm(id: Long) = viewModelScope.launch {
        AlarmScheduler.cancel(app, id)
        app.store.deleteAlarm(id)
        app.scheduleAll()
    }

    /**
     * Routed through upsertAlarm, so toggling also produces a save message or a failure message.
     */
    fun setEnabled(alarm: Alarm, enabled: Boolean) = upsertAlarm(alarm.copy(enabled = enabled))

    /** 跳过下一次响铃。 */
    fun skipOnce(alarm: Alarm) = viewModelScope.launch {
        // Unlike upsertAlarm, this has no try/catch and sets no message.
        app.store.upsertAlarm(alarm.copy(skipOnce = true))
        app.scheduleAll()
    }

    fun clearSkipOnce(alarm: Alarm) = viewModelScope.launch {
        app.store.upsertAlarm(alarm.copy(skipOnce = false))
        app.scheduleAll()
    }

    /**
     * The transform receives the stored settings, and its result is persisted before alarms are
     * rescheduled.
     */
    fun updateSettings(transform: (AppSettings) -> AppSettings) = viewModelScope.launch {
        app.store.updateSettings(transform)
        app.scheduleAll()
    }

    /**
     * 刷新指定年份的节假日数据,并重新调度闹钟。
     */
    fun refreshHolidays(
        years: Set<Int> = app.holidayRepo.defaultTargetYears(),
        force: Boolean = false,
    ) = viewModelScope.launch {
        // The finally block resets this even if refresh or scheduling throws.
        _refreshing.value = true
        try {
            val r = app.holidayRepo.refresh(years, force)
            app.scheduleAll()
            val cachedHint = r.cachedYears.sorted().joinToString("、")
            // Branches are checked in order. For example, updated = [2025] with failed = [2026]
            // skips the first two branches and reports a partial update.
            _refreshMessage.value = when {
                r.allCached -> "数据已是最新(已缓存 $cachedHint 年安排),无需更新"
                r.updated.isNotEmpty() && r.failed.isEmpty() ->
                    "已更新:" + r.updated.joinToString("、") { "$it 年" }
                r.updated.isNotEmpty() ->
                    "已更新 ${r.updated.joinToString("、")} 年;获取失败:${r.failed.joinToString("、")} 年"
                else -> "更新失败(${r.failed.joinToString("、")} 年均获取不到),请检查网络后重试"
            }
        } finally {
            _refreshing.value = false
        }
    }

    /** 清掉已显示的刷新结果。 */
    fun consumeRefreshMessage() { _refreshMessage.value = null }

    /**
     * Uses whatever holiday data is loaded at call time, not the user settings.
     */
    fun dayKind(date: LocalDate): DayKind = WorkdayCalculator.officialDayKind(date, holidayData.value)

    companion object {
        // Always builds a ClockViewModel regardless of modelClass, and the result is cast
        // unchecked to T.
        fun factory(app: App): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ClockViewModel(app) as T
        }
    }
}
