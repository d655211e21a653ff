/*
 * Helpers the tests share: the app as Robolectric started it, a finger's drag on a time wheel,
 * the stand-in holiday server in stubs/ on a free local port, and waiting for background work.
 */
package com.teltelio.alarm

import android.app.AlarmManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.teltelio.alarm.schedule.AlarmScheduler
import java.io.File
import kotlin.math.abs
import kotlin.math.sign
import kotlinx.coroutines.Job
import org.robolectric.Shadows.shadowOf

fun app(): App = ApplicationProvider.getApplicationContext()

/** Waits until the App's background coroutines (receiver, service, start-up work) have finished. */
fun awaitAppIdle() = eventually { app().appScope.coroutineContext[Job]!!.children.none { it.isActive } }

/**
 * Lets the App's background coroutines and its start-up refresh finish, ends its scope and waits out
 * what was cancelled and any running work: nothing of one test touches the next one's DataStore.
 */
fun settleApp() {
    val job = app().appScope.coroutineContext[Job]!!
    runCatching { awaitAppIdle(); awaitStartupRefresh() }
    job.cancel()
    val running = WorkQuery.fromStates(WorkInfo.State.RUNNING)
    runCatching { eventually { job.children.none() && WorkManager.getInstance(app()).getWorkInfos(running).get().isEmpty() } }
}

/** When AlarmManager would fire this alarm, if at all (a cancelled registration never fires). */
fun registeredAt(id: Long) = shadowOf(app().getSystemService(AlarmManager::class.java)).scheduledAlarms.filter {
    !shadowOf(it.operation).isCanceled && shadowOf(it.operation).savedIntent.getLongExtra(AlarmScheduler.EXTRA_ALARM_ID, -1) == id
}.map { it.triggerAtTime }.singleOrNull()

/** Drags what shows [text] up by [rows] rows of a time wheel (down when negative), slowly enough to snap. */
fun ComposeTestRule.dragWheel(text: String, rows: Int) {
    onAllNodesWithText(text).onFirst().performTouchInput {
        val rowPx = 52.dp.toPx()
        swipe(center, center - Offset(0f, rows * rowPx + viewConfiguration.touchSlop * sign(rows.toFloat())), 200L * abs(rows) + 200)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Polls [check] for up to 20 s, letting the main looper (where coroutines resume) run meanwhile. */
fun eventually(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!check()) {
        check(System.currentTimeMillis() < end) { "condition not met in 20 s" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The stand-in holiday server (stubs/HolidayServer.java) serving [folder]; its address goes into holiday.api.base. */
class HolidayStub(val folder: File) : AutoCloseable {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/HolidayServer.java", folder.path, "0",
    ).redirectErrorStream(true).start()
    val address: String = process.inputStream.bufferedReader().readLine()
    private val previous = System.getProperty("holiday.api.base")

    init { System.setProperty("holiday.api.base", address) }

    override fun close() {
        System.setProperty("holiday.api.base", previous)
        process.destroy()
    }
}

/** Waits until the daily holiday_refresh run that the App's start set off has finished. */
fun awaitStartupRefresh() = eventually {
    val info = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("holiday_refresh").get().single()
    info.state == WorkInfo.State.ENQUEUED && info.nextScheduleTimeMillis > System.currentTimeMillis() + 3_600_000
}
