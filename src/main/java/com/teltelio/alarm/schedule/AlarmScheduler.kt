/*
 * Turns each stored alarm into a single pending broadcast to AlarmReceiver, keyed by alarm id.
 * WorkdayCalculator picks the next trigger, which is registered as an exact alarm clock or,
 * without permission, as a 15-minute window. scheduleAll re-registers every alarm from the Store,
 * and finalizeAfterRing updates the rung alarm before doing so.
 */
package com.teltelio.alarm.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.teltelio.alarm.App
import com.teltelio.alarm.MainActivity
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.data.AppSettings
import com.teltelio.alarm.data.HolidayData
import com.teltelio.alarm.data.RepeatType
import com.teltelio.alarm.data.Store
import com.teltelio.alarm.logic.WorkdayCalculator
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * 用 AlarmManager.setAlarmClock 安排闹钟；没有精确闹钟权限时降级为 setWindow 窗口闹钟。
 *
 * 重要：alarm.enabled=false 的闹钟【绝不安排】，无论设置如何。
 */
object AlarmScheduler {

    const val EXTRA_ALARM_ID = "com.teltelio.alarm.EXTRA_ALARM_ID"
    const val ACTION_TEST_RING = "com.teltelio.alarm.action.TEST_RING"

    /**
     * The request code is the id's hash and the target is always AlarmReceiver, so scheduling,
     * snoozing and cancelling one alarm id all address the same PendingIntent.
     */
    private fun receiverPI(context: Context, alarmId: Long): PendingIntent {
        val i = Intent(context, AlarmReceiver::class.java).putExtra(EXTRA_ALARM_ID, alarmId)
        return PendingIntent.getBroadcast(context, alarmId.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** 点系统显示图标时打开 App 的意图 */
    private fun mainActivityPI(context: Context): PendingIntent {
        val i = Intent(context, MainActivity::class.java)
        return PendingIntent.getActivity(context, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Before Android 12 exact alarms need no permission, so this is false only when AlarmManager
     * is missing or the permission is withheld.
     */
    fun canExact(context: Context): Boolean {
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.canScheduleExactAlarms() else true
    }

    fun scheduleNext(context: Context, alarm: Alarm, settings: AppSettings, data: HolidayData?): LocalDateTime? {
        val am = context.getSystemService(AlarmManager::class.java) ?: return null
        // Disabled alarms are cancelled even when a caller skipped the enabled check.
        if (!alarm.enabled) { receiverPI(context, alarm.id).cancel(); return null }

        val now = LocalDateTime.now()
        // A skip-once alarm is registered for its first matching day: AlarmReceiver swallows that
        // ring and clears the flag, so exactly one ring is skipped.
        val trigger = WorkdayCalculator.nextTrigger(alarm.copy(skipOnce = false), settings, data, now)
        val pi = receiverPI(context, alarm.id)
        // A null trigger also clears any previously registered alarm.
        if (trigger == null) { pi.cancel(); return null }

        // Uses the device's current time zone; the resulting epoch millis stay fixed until the
        // next reschedule.
        val triggerMillis = trigger.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        if (canExact(context)) {
            am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerMillis, mainActivityPI(context)), pi)
            Log.i("TelteLio", "已安排精确闹钟 id=${alarm.id} ${alarm.timeText()} 触发于 $trigger")
        } else {
            // The trigger is the window start: a 07:00 trigger may fire up to 07:15.
            am.setWindow(AlarmManager.RTC_WAKEUP, triggerMillis, 15 * 60 * 1000L, pi)
            Log.w("TelteLio", "无精确闹钟权限,降级为窗口闹钟 id=${alarm.id} 触发于 $trigger")
        }
        return trigger
    }

    fun cancel(context: Context, alarmId: Long) {
        receiverPI(context, alarmId).cancel()
    }

    suspend fun scheduleAll(context: Context, store: Store, data: HolidayData?) {
        val settings = store.settingsOnce()
        store.alarmsOnce().forEach { alarm ->
            if (alarm.enabled) scheduleNext(context, alarm, settings, data)
            else receiverPI(context, alarm.id).cancel()
        }
    }

    fun snooze(context: Context, alarm: Alarm) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // Counted from now, not from the original trigger: 5 snooze minutes give now plus 300000
        // ms, with a one-minute fallback window.
        val at = System.currentTimeMillis() + alarm.snoozeMinutes * 60000L
        val pi = receiverPI(context, alarm.id)
        if (canExact(context)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        else am.setWindow(AlarmManager.RTC_WAKEUP, at, 60 * 1000L, pi)
    }

    /** 单次闹钟响完后自动关闭,不再安排 */
    suspend fun finalizeAfterRing(context: Context, store: Store, alarm: Alarm) {
        // A rung one-shot alarm is switched off; any other alarm only has skipOnce cleared, so one
        // skip does not outlast this ring.
        val updated = if (alarm.repeatType == RepeatType.ONCE && alarm.enabled)
            alarm.copy(enabled = false) else alarm.copy(skipOnce = false)
        store.upsertAlarm(updated)
        // Holiday data comes from the App's repository if reachable, otherwise null is passed on.
        val app = context.applicationContext as? App
        val data = app?.holidayRepo?.data?.value
        scheduleAll(context, store, data)
    }
}
