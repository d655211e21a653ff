/*
 * Starts and stops the ring for one alarm. start picks a sound source, requests audio focus, loops
 * a MediaPlayer and can start repeating vibration. It keeps the player, vibrator and AudioManager
 * in fields so that stop can release them. Each platform call is wrapped, so a failure falls back
 * to another sound or to vibration alone instead of throwing.
 */
package com.teltelio.alarm.ring

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import com.teltelio.alarm.data.Alarm

/**
 * 响铃播放封装。
 * 铃声源：闹钟自定义 ringtoneUri > 系统默认闹钟音 > 系统默认通知音。
 * 使用闹钟类用途（USAGE_ALARM）播放。
 */
class AlarmPlayback(private val context: Context) {

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var audioManager: AudioManager? = null

    @Suppress("DEPRECATION")
    fun start(alarm: Alarm) {
        // A blank ringtoneUri means no custom tone; the notification sound is used only when the
        // default alarm URI is null.
        val uri: Uri = when {
            alarm.ringtoneUri.isNotBlank() -> Uri.parse(alarm.ringtoneUri)
            else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        try {
            // 申请音频焦点
            val am = context.getSystemService(AudioManager::class.java)
            try {
                // Focus is requested on the alarm stream with a null listener, so playback gets no
                // callback on later focus loss.
                am?.requestAudioFocus(null, AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN)
            } catch (_: Throwable) {}
            audioManager = am

            MediaPlayer().also { player = it }.apply {
                setDataSource(context, uri)
                setAudioAttributes(attrs)
                isLooping = true
                // prepare is synchronous, so an unreadable URI throws here and control moves to
                // the fallback branch, which releases this player first.
                prepare()
                start()
            }
        } catch (_: Throwable) {
            // 主 URI 失败，回退到系统默认闹钟音
            try { player?.release() } catch (_: Throwable) {}
            try {
                MediaPlayer().also { player = it }.apply {
                    setDataSource(
                        context,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) ?: uri
                    )
                    setAudioAttributes(attrs)
                    isLooping = true
                    prepare()
                    start()
                }
            } catch (_: Throwable) {
                try { player?.release() } catch (_: Throwable) {}
                player = null
                // 完全不可播放：还有振动兜底
            }
        }
        if (alarm.vibrate) {
            vibrator = context.getSystemService(Vibrator::class.java)?.also {
                // Timings are 0 ms delay, 600 ms on and 600 ms off; repeat index 0 loops the whole
                // pattern until cancel.
                val pattern = longArrayOf(0, 600, 600)
                try {
                    it.vibrate(VibrationEffect.createWaveform(pattern, 0))
                } catch (_: Throwable) {}
            }
        }
    }

    fun stop() {
        try {
            // The player field is cleared even if stop or release throws, so a second stop call
            // does nothing.
            player?.stop()
            player?.release()
        } catch (_: Throwable) {}
        player = null
        try { vibrator?.cancel() } catch (_: Throwable) {}
        vibrator = null
        // 释放音频焦点
        try { audioManager?.abandonAudioFocus(null) } catch (_: Throwable) {}
        audioManager = null
    }
}
