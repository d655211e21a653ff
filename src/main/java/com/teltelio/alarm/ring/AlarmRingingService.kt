/*
 * Runs alarm ringing as a foreground service. onStartCommand first handles the stop, snooze and
 * silence actions. For any other intent it goes to the foreground and loads the alarm, either from
 * a JSON test extra or from the store by id. beginRinging then rebuilds the notification from that
 * alarm, takes a timed wake lock and, unless the ring screen is already showing, starts fallback
 * playback and posts autoSilence. loadedAlarm and the companion's currentAlarm hold the same alarm
 * while ringing. cleanup clears both, along with the timeout, playback and wake lock, so each exit
 * path calls it before stopSelf; onDestroy clears currentAlarm too.
 */
package com.teltelio.alarm.ring

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.ServiceCompat
import com.teltelio.alarm.App
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.schedule.AlarmScheduler
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * 响铃前台服务:保底播放铃声、持有 WakeLock、超时自动停止,
 * 并处理通知中的"关闭 / 稍后提醒"动作。
 */
class AlarmRingingService : Service() {

    /**
     * Fallback player owned by this service; it stays null when the ring screen plays instead, or
     * after ACTION_SILENCE.
     */
    private var playback: AlarmPlayback? = null
    /**
     * Alarm for this instance; the stop and snooze branches fall back to currentAlarm when this is
     * null.
     */
    private var loadedAlarm: Alarm? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as one Runnable instance so that removeCallbacks in cleanup and onDestroy cancels the
     * same task that beginRinging posted.
     */
    private val autoSilenceTask = Runnable { autoSilence() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as? App

        when (intent?.action) {
            ACTION_STOP -> {
                // 真正关闭:真实闹钟需收尾。
                val a = loadedAlarm ?: currentAlarm
                // Only positive ids are finalized, so an alarm with id 0 or below leaves the
                // schedule untouched. The call runs in appScope, so it can outlive this service,
                // and cleanup below does not wait for it.
                if (a != null && a.id > 0 && app != null) {
                    app.appScope.launch {
                        AlarmScheduler.finalizeAfterRing(this@AlarmRingingService, app.store, a)
                    }
                }
                Log.i(TAG, "响铃停止(通知-关闭,id=${a?.id})")
                notifyCancelled()
                cleanup()
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_SNOOZE -> {
                val a = loadedAlarm ?: currentAlarm
                // 仅 id > 0 的闹钟才稍后提醒。
                if (a != null && a.id > 0) {
                    AlarmScheduler.snooze(this, a)
                }
                Log.i(TAG, "响铃停止(通知-稍后提醒)")
                notifyCancelled()
                cleanup()
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_SILENCE -> {
                // 响铃页接管播放:停掉本服务的保底播放避免叠播;服务继续存活以保留超时看护(autoSilenceTask)。
                playback?.stop(); playback = null
                Log.i(TAG, "响铃页接管播放,服务静音(保留超时看护)")
                return START_NOT_STICKY
            }
        }

        // Runs before any alarm is loaded, so the notification is built from loadedAlarm as it
        // stands, which is null on a fresh instance; beginRinging builds it again from the alarm.
        startInForeground()

        // 测试闹钟:直接传序列化的 Alarm,跳过数据库读取。
        intent?.getStringExtra(EXTRA_TEST_ALARM)?.let { raw ->
            val alarm = runCatching { testJson.decodeFromString(Alarm.serializer(), raw) }.getOrNull()
            if (alarm != null) {
                Log.i(TAG, "测试响铃开始(全屏页应弹出,15 秒后自动停止)")
                loadedAlarm = alarm
                currentAlarm = alarm
                beginRinging(alarm)
            } else {
                Log.e(TAG, "测试闹钟解析失败 raw=$raw")
            }
            // A decoding failure leaves loadedAlarm null, so the service stops at once instead of
            // staying in the foreground with nothing to ring.
            if (loadedAlarm == null) {
                stopSelf()
            }
            return START_NOT_STICKY
        }

        // 从 DB 读闹钟
        val id = intent?.getLongExtra(AlarmScheduler.EXTRA_ALARM_ID, -1L) ?: -1L
        if (app == null || id == -1L) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The lookup runs asynchronously, so START_NOT_STICKY is returned before ringing begins.
        // An exception while reading is swallowed by runCatching and handled like an unknown id.
        app.appScope.launch {
            // 用 alarmsOnce() 一次性快照读取闹钟列表。
            val alarm = runCatching {
                app.store.alarmsOnce().firstOrNull { it.id == id }
            }.getOrNull()
            if (alarm == null) {
                Log.e(TAG, "响铃服务找不到闹钟 id=$id,停止")
                stopSelf()
                return@launch
            }
            loadedAlarm = alarm
            currentAlarm = alarm
            Log.i(TAG, "开始响铃 ${alarm.timeText()} label=${alarm.label}")
            beginRinging(alarm)
        }
        return START_NOT_STICKY
    }

    /** 以前台服务启动并显示响铃通知。 */
    private fun startInForeground() {
        RingNotification.ensureChannel(this)
        val notification = RingNotification.build(this, loadedAlarm)
        // 前台服务类型:Android 10+ 声明为媒体播放。
        val type =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            else 0
        ServiceCompat.startForeground(this, RingNotification.NOTIFICATION_ID, notification, type)
    }

    /**
     * 开始响铃:按已加载的闹钟重发前台通知,获取 WakeLock,响铃页不在前台时启动保底播放并安排超时停止。
     */
    fun beginRinging(alarm: Alarm) {
        startInForeground()
        // A start while already ringing replaces that ring, so its timeout, player and wake lock go
        // first.
        handler.removeCallbacks(autoSilenceTask)
        playback?.stop(); playback = null
        wakeLock?.let { runCatching { if (it.isHeld) it.release() } }
        // WakeLock 保持到超时后 60 秒,防止响铃期间 CPU 休眠
        val pm = getSystemService(PowerManager::class.java)
        wakeLock = pm?.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "TelteLio:ring",
        )?.apply {
            // With autoSilenceSeconds = 300, the lock times out after (300 + 60) * 1000 = 360000
            // ms, a minute past the silence deadline, so it lapses even if cleanup never releases
            // it.
            acquire((alarm.autoSilenceSeconds + 60) * 1000L)
        }

        // 响铃页已在前台时由其负责播放,服务不另起播放。
        if (RingActivity.isShowing) {
            Log.i(TAG, "响铃页已在前台,服务跳过重复播放")
            // Returning here posts no autoSilenceTask, so this instance then ends only when a stop
            // or snooze command arrives.
            return
        }
        val p = AlarmPlayback(this)
        p.start(alarm)
        Log.i(TAG, "服务兜底铃声已启动,${alarm.autoSilenceSeconds}s 后自动停止")
        playback = p

        // 系统级超时:Activity 死了也保证 N 秒静音
        handler.postDelayed(autoSilenceTask, alarm.autoSilenceSeconds * 1000L)
    }

    private fun autoSilence() {
        // Captured before cleanup clears loadedAlarm, so the finalize call below still receives
        // the alarm.
        val alarm = loadedAlarm
        val app = application as? App
        Log.i(TAG, "服务侧响铃超时自动停止 id=${alarm?.id}")
        cleanup()
        if (alarm != null && alarm.id > 0 && app != null) {
            app.appScope.launch {
                AlarmScheduler.finalizeAfterRing(this@AlarmRingingService, app.store, alarm)
            }
        }
        stopSelf()
    }

    /** 广播本轮响铃已取消(关闭/稍后提醒)。 */
    private fun notifyCancelled() {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(Intent(ACTION_RING_CANCELLED).setPackage(packageName))
    }

    /**
     * Every step checks for or nulls its field, so running it again does nothing more. Release is
     * gated on isHeld and wrapped in runCatching because the timed lock may already have expired.
     */
    private fun cleanup() {
        handler.removeCallbacks(autoSilenceTask)
        playback?.stop()
        playback = null
        wakeLock?.let { runCatching { if (it.isHeld) it.release() } }
        wakeLock = null
        // After this, later stop or snooze intents find no alarm and skip finalizing and snoozing.
        currentAlarm = null
        loadedAlarm = null
    }

    /**
     * Repeats the timeout and playback shutdown for paths that end the service without cleanup,
     * such as a failed lookup that calls stopSelf or the ring screen's stopService, and leaves no
     * current alarm behind.
     */
    override fun onDestroy() {
        handler.removeCallbacks(autoSilenceTask)
        playback?.stop()
        playback = null
        currentAlarm = null
        // 不在此 release wakeLock;由 cleanup 释放
        super.onDestroy()
    }

    companion object {
        private const val TAG = "TelteLio"
        const val ACTION_START = "com.teltelio.alarm.action.START_RINGING"
        const val ACTION_STOP = "com.teltelio.alarm.action.STOP_RINGING"
        const val ACTION_SNOOZE = "com.teltelio.alarm.action.SNOOZE"
        /** 服务侧响铃已停止(关闭/稍后提醒)的广播。 */
        const val ACTION_RING_CANCELLED = "com.teltelio.alarm.action.RING_CANCELLED"
        /**
         * 命令服务停掉它的保底播放(响铃页接管播放时使用),服务本身继续存活。
         */
        const val ACTION_SILENCE = "com.teltelio.alarm.action.SILENCE_PLAYBACK"

        /** 测试闹钟以序列化 Alarm(json)直传,不依赖数据库读取。 */
        const val EXTRA_TEST_ALARM = "com.teltelio.alarm.EXTRA_TEST_ALARM"
        /**
         * ignoreUnknownKeys lets the test extra carry fields that Alarm does not declare, instead
         * of failing the decode.
         */
        private val testJson = Json { ignoreUnknownKeys = true }

        /** 当前正在响铃的闹钟。 */
        @Volatile
        var currentAlarm: Alarm? = null
            private set
    }
}
