/*
 * Tests the ringing path. fire sends the PendingIntent that AlarmManager holds, and
 * deliverToService builds the ringing service from an intent. A fired alarm posts a notification
 * and starts AlarmRingingService, which holds a wake lock, vibrates and shows a foreground
 * notification. Further tests cover auto-silence, skip-once, the ring screen's back, dismiss and
 * snooze, the notification actions, a fallback tone, a second alarm taking over the ring, and the
 * test-ring broadcast.
 */
package com.teltelio.alarm

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.data.RepeatType
import com.teltelio.alarm.logic.WorkdayCalculator
import com.teltelio.alarm.ring.AlarmRingingService
import com.teltelio.alarm.ring.RingActivity
import com.teltelio.alarm.schedule.AlarmReceiver
import com.teltelio.alarm.schedule.AlarmScheduler
import java.io.IOException
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class RingingTest {
    /**
     * The empty rule launches no activity; the tests start RingActivity themselves and use the
     * rule only to find and click its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Both alarms ring at 07:30 and differ in repeat type: oneShot is ONCE, while workday keeps
     * Alarm's default.
     */
    private val oneShot = Alarm(id = 11, hour = 7, minute = 30, label = "早起", repeatType = RepeatType.ONCE)
    private val workday = Alarm(id = 12, hour = 7, minute = 30)
    private val alarmManager get() = shadowOf(app().getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Upsert alone registers nothing with AlarmManager; scheduleAll is what gives fire a
     * registration to send.
     */
    private fun save(alarm: Alarm) = runBlocking { app().store.upsertAlarm(alarm); app().scheduleAll() }
    private fun stored(id: Long) = runBlocking { app().store.alarmsOnce() }.singleOrNull { it.id == id }
    private fun millis(at: LocalDateTime) = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * The time the app should register, built from the stored settings, the held holiday data and
     * now; !! fails the test if the alarm has no next time.
     */
    private fun nextFor(alarm: Alarm) = WorkdayCalculator.nextTrigger(
        alarm, runBlocking { app().store.settingsOnce() }, app().holidayRepo.data.value, LocalDateTime.now(),
    )!!

    /** Fires what AlarmManager holds for this alarm, as the system does at its time. */
    private fun fire() = alarmManager.scheduledAlarms.single().operation!!.send()

    /** Starts the ringing service with the intent the app started it with, as the system does. */
    private fun deliverToService(intent: Intent) =
        Robolectric.buildService(AlarmRingingService::class.java, intent).create().startCommand(0, 1).get()

    /** The intent AlarmReceiver starts the ringing service with for a stored alarm. */
    private fun serviceIntent(alarm: Alarm) =
        Intent(app(), AlarmRingingService::class.java).putExtra(AlarmScheduler.EXTRA_ALARM_ID, alarm.id)

    /** Starts the ringing service for a stored alarm, as AlarmReceiver asks for it. */
    private fun ringingService(alarm: Alarm) = deliverToService(serviceIntent(alarm))

    /** The notification's full-screen intent for this alarm, opened over the lock screen. */
    private fun ringIntent(alarm: Alarm): Intent {
        // Locking the keyguard makes the launch match the lock-screen case that the full-screen
        // intent serves.
        shadowOf(app().getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        return Intent(app(), RingActivity::class.java).putExtra(AlarmScheduler.EXTRA_ALARM_ID, alarm.id)
    }

    /**
     * Waits for the 设定时间 (set time) line, so the screen is drawn before the test touches it.
     */
    private fun ringScreen(alarm: Alarm): ActivityScenario<RingActivity> =
        ActivityScenario.launch<RingActivity>(ringIntent(alarm)).also { rule.waitForText("设定时间 ${alarm.timeText()}") }

    /** Taps 关闭 on the ring screen and destroys the screen at once, before anything else runs on the main thread. */
    private fun dismissThenDestroy(alarm: Alarm) {
        // buildActivity drives the lifecycle synchronously, so the destroy below runs right after
        // the tap.
        val screen = Robolectric.buildActivity(RingActivity::class.java, ringIntent(alarm)).setup()
        rule.waitForText("设定时间 ${alarm.timeText()}")
        // Invoking the OnClick action directly skips performClick's wait for idle, so nothing the
        // tap queues runs before destroy. Index 1 is 关闭 (close); 稍后 (later) is at index 0.
        rule.onAllNodes(hasClickAction())[1].fetchSemanticsNode().config[SemanticsActions.OnClick].action!!.invoke()
        screen.pause().stop().destroy()
    }

    /** Whether the screen has closed itself (finish). */
    private fun closed(screen: ActivityScenario<RingActivity>): Boolean {
        // isFinishing is read inside onActivity, on the activity's thread.
        var finishing = false
        screen.onActivity { finishing = it.isFinishing }
        return finishing
    }

    @Test
    fun firedAlarmPostsNotificationAndRingsInForegroundUntilAutoSilence() {
        save(oneShot)
        fire()
        eventually { notifications.isNotEmpty() }
        val n = notifications.single()
        // The notification must use the alarm_ring channel and carry the alarm's label as its
        // title.
        assertEquals("alarm_ring", n.channelId)
        assertEquals("早起", n.extras.getString(Notification.EXTRA_TITLE))
        // The action order matters: notificationActionsStopOrSnoozeAndCloseRingScreen reads the
        // two as snooze, then stop.
        assertEquals(listOf("稍后提醒", "关闭"), n.actions.map { it.title.toString() })
        assertNotNull(n.fullScreenIntent)

        // This is the service intent that the fired alarm started; it carries the alarm id.
        val started = shadowOf(app()).nextStartedService
        assertEquals(oneShot.id, started.getLongExtra(AlarmScheduler.EXTRA_ALARM_ID, -1))
        val service = deliverToService(started)
        awaitAppIdle()
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("早起", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(oneShot.id, shadowOf(shown.fullScreenIntent).savedIntent.getLongExtra(AlarmScheduler.EXTRA_ALARM_ID, -1))
        assertTrue(shadowOf(app().getSystemService(Vibrator::class.java)).isVibrating)

        // Advancing the main looper by autoSilenceSeconds lets the service silence itself. It
        // stops itself, lets go of the wake lock, and the one-shot alarm ends up disabled.
        shadowOf(Looper.getMainLooper()).idleFor(oneShot.autoSilenceSeconds.toLong(), TimeUnit.SECONDS)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        eventually { stored(oneShot.id)?.enabled == false }
    }

    @Test
    fun missingOrDisabledAlarmDoesNotRing() {
        save(oneShot)
        runBlocking { app().store.deleteAlarm(oneShot.id) }
        // The deleted alarm's registration still fires, but nothing may ring for it.
        fire()
        save(workday.copy(enabled = false))
        // Delivered straight to AlarmReceiver, so the check covers the receiver whatever the
        // scheduler registered for a disabled alarm.
        app().sendBroadcast(Intent(app(), AlarmReceiver::class.java)
            .putExtra(AlarmScheduler.EXTRA_ALARM_ID, workday.id))
        shadowOf(Looper.getMainLooper()).idle()
        awaitAppIdle()
        // Neither case posts a notification or starts the ringing service.
        assertTrue(notifications.isEmpty())
        assertNull(shadowOf(app()).nextStartedService)
    }

    @Test
    fun skipOnceSilencesExactlyOneRing() {
        save(workday.copy(skipOnce = true))
        // registered for the first workday; the card names the one after it
        assertEquals(millis(nextFor(workday)), alarmManager.scheduledAlarms.single().triggerAtTime)
        // With skipOnce set, the next time shown lies beyond the registered one, which is the
        // plain workday's next trigger.
        val shown = nextFor(workday.copy(skipOnce = true))
        assertTrue(shown > nextFor(workday))

        // The first fire only clears skipOnce and posts nothing; the second fire, at the
        // re-registered time, rings.
        fire()
        eventually { stored(workday.id)?.skipOnce == false }
        assertTrue(notifications.isEmpty())
        fire()
        eventually { notifications.isNotEmpty() }
    }

    @Test
    fun ringScreenIgnoresBackAndAutoSilenceDismisses() {
        save(oneShot)
        val screen = ringScreen(oneShot)
        rule.waitForText("早起")
        // Back goes through the dispatcher and must leave the screen open while the alarm rings.
        screen.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertFalse(it.isFinishing) }
        // Passing the auto-silence time closes the screen on its own, and the one-shot alarm is
        // stored disabled.
        shadowOf(Looper.getMainLooper()).idleFor(oneShot.autoSilenceSeconds.toLong(), TimeUnit.SECONDS)
        eventually { closed(screen) }
        screen.close()
        eventually { stored(oneShot.id)?.enabled == false }
    }

    @Test
    fun ringScreenDismissFinalizesAndSnoozeRegistersLater() {
        save(oneShot)
        save(workday)
        val service = ringingService(oneShot)
        // currentAlarm is set once the service has taken the alarm, before the screen dismisses
        // it.
        eventually { AlarmRingingService.currentAlarm != null }
        dismissThenDestroy(oneShot)
        eventually { stored(oneShot.id)?.enabled == false }
        // the screen stopped the service; once the system has ended it, no alarm is left ringing
        assertEquals(AlarmRingingService::class.java.name, shadowOf(app()).nextStoppedService.component?.className)
        // The service was built by the test, so the test also calls its onDestroy; only then is
        // currentAlarm cleared.
        service.onDestroy()
        assertNull(AlarmRingingService.currentAlarm)

        // Taken before the tap, so the registered snooze must land within a minute after now plus
        // snoozeMinutes.
        val snoozeAt = System.currentTimeMillis() + workday.snoozeMinutes * 60_000L
        val screen = ringScreen(workday)
        rule.onAllNodes(hasClickAction())[0].performClick() // 稍后
        eventually { closed(screen) }
        screen.close()
        assertTrue(registeredAt(workday.id)!! in snoozeAt..snoozeAt + 60_000)
        dismissThenDestroy(workday)
        // Dismissing after a snooze brings the registration back to the workday's normal next
        // time, and the repeating alarm stays enabled.
        eventually { registeredAt(workday.id) == millis(nextFor(workday)) }
        assertEquals(true, stored(workday.id)?.enabled)
    }

    @Test
    fun unreadableToneFallsBackToAlarmSoundAndASecondAlarmReplacesTheRing() {
        val tone = Uri.parse("content://media/external/audio/media/404")
        // Opening the chosen tone throws IOException, and only the default alarm URI has media
        // info, so a started player proves the fallback was used.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), tone), IOException("unreadable"))
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), ShadowMediaPlayer.MediaInfo(),
        )
        val players = mutableListOf<MediaPlayer>()
        // Records each MediaPlayer as it is created, so the last one in the list is the newest
        // player.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        save(oneShot.copy(ringtoneUri = tone.toString()))
        save(workday)
        val service = ringingService(oneShot)
        awaitAppIdle()
        val fallback = shadowOf(players.last())
        assertEquals(ShadowMediaPlayer.State.STARTED, fallback.state)
        assertEquals(AudioAttributes.USAGE_ALARM, fallback.audioAttributes?.usage)

        val firstLock = ShadowPowerManager.getLatestWakeLock()
        // A second start with another alarm id while the first rings. The old player must reach
        // END and its wake lock be let go, while a new player starts for workday.
        service.onStartCommand(serviceIntent(workday), 0, 2)
        awaitAppIdle()
        assertEquals(workday.id, AlarmRingingService.currentAlarm?.id)
        assertEquals(ShadowMediaPlayer.State.END, fallback.state)
        assertFalse(firstLock.isHeld)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)
    }

    @Test
    fun notificationActionsStopOrSnoozeAndCloseRingScreen() {
        save(oneShot)
        fire()
        eventually { notifications.isNotEmpty() }
        // The action intents come in posted order: snooze first, stop second.
        val (snooze, stop) = notifications.single().actions.map { shadowOf(it.actionIntent).savedIntent }
        val service = deliverToService(shadowOf(app()).nextStartedService)
        eventually { AlarmRingingService.currentAlarm != null }
        val screen = ringScreen(oneShot)

        // The stop action closes the ring screen, stops the service and disables the one-shot
        // alarm.
        service.onStartCommand(stop, 0, 2)
        eventually { closed(screen) }
        screen.close()
        assertTrue(shadowOf(service).isStoppedBySelf)
        eventually { stored(oneShot.id)?.enabled == false }

        save(workday)
        val snoozed = ringingService(workday)
        eventually { AlarmRingingService.currentAlarm?.id == workday.id }
        val snoozeAt = System.currentTimeMillis() + workday.snoozeMinutes * 60_000L
        // The snooze registers the workday about snoozeMinutes ahead.
        snoozed.onStartCommand(snooze, 0, 2)
        assertTrue(registeredAt(workday.id)!! in snoozeAt..snoozeAt + 60_000)
        // One stop and one snooze give two ACTION_RING_CANCELLED broadcasts in total.
        assertEquals(2, shadowOf(app()).broadcastIntents.count { it.action == AlarmRingingService.ACTION_RING_CANCELLED })
    }

    @Test
    fun testRingBroadcastRingsAtOnce() {
        // setPackage lets this implicit broadcast reach the app's own receiver.
        app().sendBroadcast(Intent(AlarmScheduler.ACTION_TEST_RING).setPackage(app().packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("测试响铃", notifications.single().extras.getString(Notification.EXTRA_TITLE))
        val started = shadowOf(app()).nextStartedService
        // The started service gets an EXTRA_TEST_ALARM string, so no stored alarm is needed.
        assertNotNull(started.getStringExtra(AlarmRingingService.EXTRA_TEST_ALARM))
        val service = deliverToService(started)
        assertEquals("测试响铃", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // After 15 seconds of looper time, the test ring has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
