/*
 * Robolectric tests of AlarmScheduler against the shadowed AlarmManager, and of the app store's
 * upsert order and JSON decoding. Scheduling tests read the shadow's scheduledAlarms list and
 * check a trigger time, a window or a cancelled PendingIntent. Store tests run suspend calls under
 * runBlocking and read results back with alarmsOnce().
 */
package com.teltelio.alarm

import android.app.AlarmManager
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.data.AppSettings
import com.teltelio.alarm.data.RepeatType
import com.teltelio.alarm.schedule.AlarmScheduler
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(AndroidJUnit4::class)
class SchedulerStoreTest {
    /**
     * A getter, so each use fetches the shadow from the current app() instead of keeping one.
     */
    private val alarmManager get() = shadowOf(app().getSystemService(AlarmManager::class.java))
    private val data get() = app().holidayRepo.data.value
    private val workday = Alarm(id = 21, hour = 6, minute = 50)

    @Test
    fun scheduleNextUsesAlarmClockWithExactPermissionElseWindow() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val at = AlarmScheduler.scheduleNext(app(), workday, AppSettings(), data)!!
        val millis = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(millis, app().getSystemService(AlarmManager::class.java)!!.nextAlarmClock.triggerTime)
        // single() also proves exactly one registration exists; with exact permission it is an
        // alarm clock, so nextAlarmClock carries the same millis.
        assertEquals(millis, alarmManager.scheduledAlarms.single().triggerAtTime)

        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        AlarmScheduler.scheduleNext(app(), workday, AppSettings(), data)
        // Rescheduling the same alarm still leaves one registration, now with a window of 15 × 60
        // × 1000 = 900000 ms instead of an exact time.
        assertEquals(15 * 60 * 1000L, alarmManager.scheduledAlarms.single().windowLengthMs)
    }

    @Test
    fun disabledAlarmIsCancelledNotScheduled() {
        AlarmScheduler.scheduleNext(app(), workday, AppSettings(), data)
        // Kept so the test can check afterwards that disabling cancels this same PendingIntent.
        val pi = alarmManager.scheduledAlarms.single().operation
        assertNull(AlarmScheduler.scheduleNext(app(), workday.copy(enabled = false), AppSettings(), data))
        assertTrue(shadowOf(pi).isCanceled)
    }

    @Test
    fun finalizeSwitchesOneShotOffAndReschedulesRepeating() = runBlocking {
        val store = app().store
        val once = Alarm(id = 22, hour = 8, minute = 0, repeatType = RepeatType.ONCE)
        store.upsertAlarm(once)
        store.upsertAlarm(workday.copy(skipOnce = true))
        // After ringing, the one-shot alarm is stored disabled, and the repeating one with
        // skipOnce is stored equal to workday, so its skipOnce was cleared.
        AlarmScheduler.finalizeAfterRing(app(), store, once)
        AlarmScheduler.finalizeAfterRing(app(), store, workday.copy(skipOnce = true))
        val stored = store.alarmsOnce().associateBy { it.id }
        assertEquals(false, stored[22L]?.enabled)
        assertEquals(workday, stored[21L])
        // Only non-cancelled registrations count; one remains, which fits the disabled one-shot
        // having none.
        val live = alarmManager.scheduledAlarms.filter { !shadowOf(it.operation).isCanceled }
        assertEquals(1, live.size)
    }

    @Test
    fun upsertAssignsIdReplacesInPlaceAndSortsNew() = runBlocking {
        val store = app().store
        store.upsertAlarm(Alarm(id = 1, hour = 7, minute = 30))
        store.upsertAlarm(Alarm(id = 2, hour = 6, minute = 0))
        store.upsertAlarm(Alarm(hour = 6, minute = 15))
        val alarms = store.alarmsOnce()
        assertEquals(listOf("06:00", "06:15", "07:30"), alarms.map { it.timeText() })
        // The alarm upserted without an id got one above the existing 1 and 2, and it sits in time
        // order between them.
        assertTrue(alarms[1].id > 2)
        store.upsertAlarm(Alarm(id = 2, hour = 9, minute = 0))
        // Replacing id 2 keeps its slot, so 09:00 stays first and existing entries are not
        // re-sorted.
        assertEquals(listOf("09:00", "06:15", "07:30"), store.alarmsOnce().map { it.timeText() })
    }

    @Test
    fun corruptStoredJsonFallsBackToDefaults() {
        val store = app().store
        // Decoding runs on a bare Preferences object with no DataStore write. Malformed alarm JSON
        // yields an empty list, and the settings string with restPattern 7 yields plain defaults.
        val prefs = mutablePreferencesOf(store.alarmsKey to "[{oops", store.settingsKey to "{\"restPattern\":7}")
        assertEquals(emptyList<Alarm>(), store.decodeAlarms(prefs))
        assertEquals(AppSettings(), store.decodeSettings(prefs))
    }
}
