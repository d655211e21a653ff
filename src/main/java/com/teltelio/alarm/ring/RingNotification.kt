/*
 * Builds the high-priority, ongoing alarm notification whose full-screen intent opens
 * RingActivity, with snooze and stop actions sent to AlarmRingingService. ensureChannel must run
 * before the notification is posted so that CHANNEL_ID exists; AlarmReceiver calls it just before
 * build.
 */
package com.teltelio.alarm.ring

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.teltelio.alarm.R
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.schedule.AlarmScheduler

/**
 * 响铃全屏意图通知。
 */
object RingNotification {
    const val CHANNEL_ID = "alarm_ring"
    const val NOTIFICATION_ID = 1001

    fun ensureChannel(context: Context) {
        // With no NotificationManager the method returns quietly and no channel is created.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val ch = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.channel_alarm_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.channel_alarm_desc)
            // 通知自身静音、不震动。
            setSound(null, null)
            enableVibration(false)
        }
        // Re-creating an existing channel id only refreshes its name and description, so later
        // changes to importance or sound here do not reach installed users.
        nm.createNotificationChannel(ch)
    }

    fun build(context: Context, alarm: Alarm?): Notification {
        // The label is used only when it has visible text; a null alarm or a label such as "  "
        // falls back to the default title string.
        val title = alarm?.label?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.ringing_notification_title)
        // A null alarm gives empty body text rather than null.
        val text = alarm?.timeText().orEmpty()

        // Request codes 2001, 2002 and 2003 keep the three PendingIntents distinct, and
        // FLAG_UPDATE_CURRENT swaps in the latest alarm id (-1 when alarm is null) on the reused
        // one.
        val fullScreen = PendingIntent.getActivity(
            context,
            2001,
            Intent(context, RingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(AlarmScheduler.EXTRA_ALARM_ID, alarm?.id ?: -1L),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // The snooze and stop intents carry only an action and no alarm id.
        val snoozePi = PendingIntent.getService(
            context, 2002,
            Intent(context, AlarmRingingService::class.java)
                .setAction(AlarmRingingService.ACTION_SNOOZE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val dismissPi = PendingIntent.getService(
            context, 2003,
            Intent(context, AlarmRingingService::class.java)
                .setAction(AlarmRingingService.ACTION_STOP),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // setOngoing stops the user swiping the notification away, and the full-screen intent
        // doubles as the tap target.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setFullScreenIntent(fullScreen, true)
            .setContentIntent(fullScreen)
            .addAction(0, "稍后提醒", snoozePi)
            .addAction(0, "关闭", dismissPi)
            .build()
    }
}
