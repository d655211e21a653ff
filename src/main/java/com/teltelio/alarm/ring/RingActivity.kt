/*
 * Shows a full-screen alarm over the lock screen, plays the alarm sound itself and lets the user
 * dismiss or snooze, with back presses ignored. On create it turns the screen on, tells
 * AlarmRingingService to silence its own playback, and listens for that service's cancel
 * broadcast. The alarm comes from AlarmRingingService.currentAlarm or, failing that, a one-off
 * store lookup by the id extra; once known, startRinging starts AlarmPlayback and arms an
 * auto-silence timer. Every exit path (button, timeout, service cancel, destroy) clears the timer
 * and stops playback, and the finished flag lets scheduling work run at most once per instance.
 */
package com.teltelio.alarm.ring

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.teltelio.alarm.App
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.logic.WorkdayCalculator
import com.teltelio.alarm.schedule.AlarmScheduler
import com.teltelio.alarm.ui.components.OffWorkBadge
import com.teltelio.alarm.ui.components.PulsingHalo
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 全屏响铃页 —— 锁屏/息屏/全屏下覆盖显示,提供「关闭」与「稍后提醒」两个操作。
 * 不可被返回键关闭。
 */
class RingActivity : ComponentActivity() {

    /**
     * Non-null only between startRinging and the first stop; a null value is how the
     * LaunchedEffect tells that ringing has not started yet.
     */
    private var playback: AlarmPlayback? = null
    /**
     * Main-looper handler, so autoSilenceTask runs on the UI thread, where playback and finished
     * are also changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only by startRinging; finishRing reads it, so a finish before the alarm has loaded skips
     * all snooze and finalize work.
     */
    private var currentAlarm: Alarm? = null
    /**
     * Latched to true by the first exit path; it blocks both a second finishRing and a late start
     * of playback.
     */
    private var finished = false

    /** 响铃超过 autoSilenceSeconds 后自动停止 */
    private val autoSilenceTask = Runnable {
        Log.i(TAG, "响铃页超时自动停止")
        // Counts as a dismissal, not a snooze, so the alarm goes through finalizeAfterRing just
        // like a tap on the stop button.
        finishRing(snooze = false)
    }

    /** 响铃服务广播取消时,停止播放并关闭响铃页 */
    private val serviceCancelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Sets finished before stopping, so a pending LaunchedEffect or a button tap cannot
            // restart playback or schedule anything; unlike finishRing, this path neither stops
            // the service nor calls the scheduler.
            runOnUiThread {
                finished = true
                handler.removeCallbacks(autoSilenceTask)
                playback?.stop(); playback = null
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window flags cover older releases; from API 27 the setShowWhenLocked and
        // setTurnScreenOn calls do the same job, and requestDismissKeyguard asks the system to
        // lift the keyguard without a result callback.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
            getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
        }

        // Kept in the companion so other code can see the ring screen is up; onDestroy resets it.
        isShowing = true
        finished = false
        // 让响铃服务先停掉自身的播放,避免和 RingActivity 同时播放闹钟。
        runCatching {
            // runCatching swallows any failure to start the service, so the ring screen still
            // opens.
            startService(Intent(this, AlarmRingingService::class.java).setAction(AlarmRingingService.ACTION_SILENCE))
        }

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the registration is
        // undone in onDestroy.
        ContextCompat.registerReceiver(
            this, serviceCancelReceiver,
            IntentFilter(AlarmRingingService.ACTION_RING_CANCELLED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // 屏蔽返回键
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { /* 忽略 */ }
        })

        // -1 marks a missing extra and turns off the database fallback below.
        val id = intent.getLongExtra(AlarmScheduler.EXTRA_ALARM_ID, -1L)
        val app = application as? App

        setContent {
            Surface(Modifier.fillMaxSize(), color = Color(0xFF0B0F1A)) {
                // Starts from whatever the service holds; the producer runs again only if id
                // changes.
                val alarmState by produceState(initialValue = AlarmRingingService.currentAlarm, id) {
                    // Skips the lookup when the service already supplied an alarm, the application
                    // is not App, or no id was passed; alarmState then keeps its initial value,
                    // which may be null.
                    if (value != null || app == null || id == -1L) return@produceState
                    // 服务未提供闹钟时,兜底从数据库按 id 查一次。
                    value = runCatching { app.store.alarmsOnce().firstOrNull { it.id == id } }.getOrNull()
                }

                // 拿到闹钟后再开始响铃
                LaunchedEffect(alarmState?.id) {
                    val alarm = alarmState ?: return@LaunchedEffect
                    // Keyed on the alarm id, so this runs once the alarm first appears; the guard
                    // prevents a second start if the key changes and any ringing after the screen
                    // has already been closed.
                    if (playback == null && !finished) startRinging(alarm)
                }

                RingScreen(
                    alarm = alarmState,
                    onSnooze = { finishRing(snooze = true) },
                    onDismiss = { finishRing(snooze = false) }
                )
            }
        }
    }

    /**
     * Assumes no playback is active; the delay is in milliseconds, e.g. autoSilenceSeconds = 300
     * posts the task 300000 ms later.
     */
    private fun startRinging(alarm: Alarm) {
        currentAlarm = alarm
        playback = AlarmPlayback(this).also { it.start(alarm) }
        handler.postDelayed(autoSilenceTask, alarm.autoSilenceSeconds * 1000L)
        Log.i(TAG, "响铃页开始播放 ${alarm.timeText()},${alarm.autoSilenceSeconds}s 后自动停止")
    }

    private fun finishRing(snooze: Boolean) {
        // Both buttons and the timeout call here, so the early return turns a double tap, or a tap
        // racing the timeout, into a no-op.
        if (finished) return
        finished = true
        val alarm = currentAlarm
        // The timer is removed first so it cannot fire a second finish after this one.
        handler.removeCallbacks(autoSilenceTask)
        playback?.stop(); playback = null
        val app = application as? App
        // Only an alarm with a positive id is snoozed or finalized; a missing alarm or a
        // non-positive id just closes the screen.
        if (alarm != null && alarm.id > 0) {
            if (snooze) {
                // Snooze goes straight to AlarmScheduler; dismissal instead runs finalizeAfterRing
                // in appScope, so it outlives this screen, with the app store and is skipped when
                // the application is not App.
                AlarmScheduler.snooze(this, alarm)
                Log.i(TAG, "稍后提醒 ${alarm.snoozeMinutes} 分钟后再次响铃")
            } else if (app != null) {
                app.appScope.launch {
                    AlarmScheduler.finalizeAfterRing(applicationContext, app.store, alarm)
                }
            }
        }
        // Cancels the ringing notification with errors ignored, then stops the ringing service and
        // closes the screen.
        runCatching { NotificationManagerCompat.from(this).cancel(RingNotification.NOTIFICATION_ID) }
        stopService(Intent(this, AlarmRingingService::class.java))
        finish()
    }

    override fun onDestroy() {
        // Repeats finishRing's stop steps because the activity can be destroyed without any
        // button, timeout or broadcast; if those already ran, playback is null and removeCallbacks
        // finds nothing to remove.
        isShowing = false
        handler.removeCallbacks(autoSilenceTask)
        playback?.stop(); playback = null
        // runCatching absorbs an exception from unregisterReceiver, such as one for a receiver
        // that is not registered.
        runCatching { unregisterReceiver(serviceCancelReceiver) }
        super.onDestroy()
    }

    @Composable
    private fun RingScreen(alarm: Alarm?, onSnooze: () -> Unit, onDismiss: () -> Unit) {
        // The loop below refreshes now every second and is cancelled when RingScreen leaves
        // composition; each change recomposes the date and clock text.
        var now by remember { mutableStateOf(LocalDateTime.now()) }
        LaunchedEffect(Unit) {
            while (true) { now = LocalDateTime.now(); delay(1000) }
        }
        // Holiday entry for today's date, or null when the application is not App, the data is
        // unset or the date has no entry; null hides the badge.
        val today = (application as? App)?.holidayRepo?.data?.value?.get(now.toLocalDate())
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF111631), Color(0xFF0B0F1A), Color(0xFF1A1030))
                    )
                )
                .systemBarsPadding()
                .padding(28.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // 顶部:日期星期 + 当天节假日状态
            Row(Modifier.fillMaxWidth().align(Alignment.TopCenter), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                val d = now.toLocalDate()
                Text("${d.year}年${d.monthValue}月${d.dayOfMonth}日 ${WorkdayCalculator.weekCn(d)}", color = Color(0xFF9FB2C8), fontSize = 15.sp)
                if (today != null) {
                    Spacer(Modifier.size(8.dp))
                    OffWorkBadge(today.isOffDay)
                }
            }
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                // 24-hour HH:mm from the ticking now, not the alarm's set time, which is shown
                // separately below.
                Text(
                    now.format(DateTimeFormatter.ofPattern("HH:mm")),
                    color = Color.White,
                    fontSize = 92.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = (-3).sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(18.dp))
                Surface(shape = RoundedCornerShape(50), color = Color.White.copy(alpha = 0.12f)) {
                    // A null alarm, an empty label and a whitespace-only label all fall back to
                    // the default label text.
                    Text(
                        alarm?.label?.ifBlank { "闹钟" } ?: "闹钟",
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                        color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium
                    )
                }
                if (alarm != null) {
                    Spacer(Modifier.height(10.dp))
                    Text("设定时间 ${alarm.timeText()}", color = Color(0xFF7E8FA6), fontSize = 14.sp)
                }
            }

            // 底部两个核心操作
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    OutlinedIconButton(
                        onClick = onSnooze,
                        modifier = Modifier.size(74.dp),
                        shape = CircleShape,
                        colors = IconButtonDefaults.outlinedIconButtonColors(contentColor = Color.White),
                        border = BorderStroke(1.5.dp, Color.White.copy(alpha = 0.5f))
                    ) { Icon(Icons.Default.Snooze, null, Modifier.size(36.dp)) }
                    Spacer(Modifier.height(10.dp))
                    // Shows 10 minutes while the alarm is still loading, and the alarm's own
                    // snoozeMinutes afterwards.
                    Text("稍后 ${alarm?.snoozeMinutes ?: 10} 分钟", color = Color(0xFF9FB2C8), fontSize = 13.sp)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    PulsingHalo(Modifier.size(92.dp)) {
                        FilledIconButton(
                            onClick = onDismiss,
                            modifier = Modifier.size(92.dp),
                            shape = CircleShape,
                            colors = IconButtonDefaults.iconButtonColors(
                                containerColor = Color(0xFFE5484D),
                                contentColor = Color.White
                            )
                        ) { Icon(Icons.Default.Stop, null, Modifier.size(48.dp)) }
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("关闭", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }

    companion object {
        @Volatile var isShowing = false
        private const val TAG = "TelteLio"
    }
}
