/*
 * Handles alarm broadcasts and decides whether to ring. A test action rings at once with a made-up
 * alarm. Otherwise the alarm id is looked up in the store on the app scope while the broadcast is
 * held open. A missing or disabled alarm triggers a full reschedule, a skip-once alarm has its
 * flag cleared and is rescheduled, and any other alarm rings through the notification and
 * foreground service in fireRing.
 */
package com.teltelio.alarm.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import com.teltelio.alarm.App
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.ring.AlarmRingingService
import com.teltelio.alarm.ring.RingNotification

import java.time.LocalTime

import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * 闹钟到点触发点。测试广播直接响铃;正式触发时按 id 查找闹钟,
 * 找不到或已停用则重排全部,标记跳过一次的清除标记后重排,否则响铃。
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Returns silently if the application context is not App.
        val app = context.applicationContext as? App ?: return

        // The test path runs synchronously and skips goAsync, the store and the enabled check; the
        // alarm uses id -1 and the current hour and minute.
        if (intent.action == AlarmScheduler.ACTION_TEST_RING) {
            Log.i("TelteLio", "测试响铃:广播已收到")
            fireRing(
                context,
                Alarm(
                    -1L,
                    LocalTime.now().hour,
                    LocalTime.now().minute,
                    label = "测试响铃",
                    autoSilenceSeconds = 15,
                ),
                isTest = true,
            )
            return
        }

        val id = intent.getLongExtra(AlarmScheduler.EXTRA_ALARM_ID, -1L)
        Log.i("TelteLio", "闹钟到点触发 id=$id")

        // goAsync keeps the broadcast alive while the coroutine runs; finish in the finally block
        // releases it on every path, including early returns and exceptions.
        val pending = goAsync()
        app.appScope.launch {
            try {
                // An id of -1 skips the lookup, and runCatching turns a store failure into null,
                // which is handled like a missing alarm.
                val alarm = if (id == -1L) null
                else runCatching { app.store.alarmsOnce().firstOrNull { it.id == id } }.getOrNull()

                if (alarm == null || !alarm.enabled) {
                    Log.w("TelteLio", "触发时刻找不到对应闹钟或已停用 id=$id,重排全部")
                    app.scheduleAll()
                    return@launch
                }
                if (alarm.skipOnce) {
                    // The flag is written back before scheduleAll, and this occurrence does not
                    // ring.
                    app.store.upsertAlarm(alarm.copy(skipOnce = false))
                    app.scheduleAll()
                    return@launch
                }
                fireRing(context, alarm, isTest = false)
            } catch (e: Exception) {
                Log.e("TelteLio", "触发处理失败", e)
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * 触发响铃:发布全屏意图通知并启动前台响铃服务,两步各自独立 try。
     */
    private fun fireRing(context: Context, alarm: Alarm, isTest: Boolean) {
        // The channel is ensured before notify so that the notification has a channel to post to.
        RingNotification.ensureChannel(context)
        try {
            // 发布全屏意图通知;点击通知打开响铃页。
            NotificationManagerCompat.from(context).notify(
                RingNotification.NOTIFICATION_ID,
                RingNotification.build(context, alarm),
            )
            Log.i("TelteLio", "全屏意图通知已发布(${if (isTest) "测试" else "正式"})")
        } catch (t: Throwable) {
            Log.e("TelteLio", "通知发布失败(检查通知权限)", t)
        }

        try {
            // 启动前台响铃服务;测试闹钟以 JSON 传入,正式闹钟只传 id。
            val svc = Intent(context, AlarmRingingService::class.java).setAction(AlarmRingingService.ACTION_START)
            if (isTest) {
                svc.putExtra(AlarmRingingService.EXTRA_TEST_ALARM, Json.encodeToString(Alarm.serializer(), alarm))
            } else {
                svc.putExtra(AlarmScheduler.EXTRA_ALARM_ID, alarm.id)
            }
            // startForegroundService requires the service to call startForeground promptly;
            // catching Throwable also covers the platform refusing the start.
            context.startForegroundService(svc)
            Log.i("TelteLio", "兜底响铃服务已启动")
        } catch (t: Throwable) {
            Log.e("TelteLio", "前台服务启动被拦(主路径不受影响,由响铃页负责出声)", t)
        }
    }
}
