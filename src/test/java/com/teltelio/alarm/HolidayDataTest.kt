/*
 * Exercises holiday data end to end with a local stub that serves year files copied from the
 * bundled 2026 asset. The tests drive the refresh button, the daily worker and direct refresh
 * calls, then check the cache files, the loaded data, the settings text and the registered alarms.
 * One test runs its own server and refuses its /api/ answers. Another shows a cache file replacing
 * a bundled year.
 */
package com.teltelio.alarm

import android.app.AlarmManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.schedule.HolidayRefreshWorker
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HolidayDataTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The next calendar year, which the refresh tests fetch from the stub.
     */
    private val next = LocalDate.now().year + 1

    /** A year file for [year] made from the bundled 2026 one, in a fresh folder for the stub. */
    private fun folderWith(vararg years: Int): File = Files.createTempDirectory("holidays").toFile().also { dir ->
        val asset = app().assets.open("holiday-2026.json").use { it.readBytes().decodeToString() }
        // replace swaps every occurrence, so both the year field and dates such as 2026-01-01 move
        // to the new year.
        for (y in years) File(dir, "$y.json").writeText(asset.replace("2026", "$y"))
    }

    @Test
    fun refreshButtonFetchesNextYearFromServerAndSettingsShowIt() {
        awaitStartupRefresh()
        HolidayStub(folderWith(LocalDate.now().year, next)).use {
            rule.onNodeWithText("开始使用").performClick()
            rule.waitForText("今天")
            rule.onNodeWithText("设置").performClick()
            // Before any refresh, settings lists the held years sorted and joined with 、. It also
            // shows 尚未更新 (not updated yet), which SettingsScreen writes for a zero timestamp.
            rule.waitForText("2025年、2026年")
            rule.waitForText("尚未更新")
            rule.onNodeWithText("调休").performClick()
            rule.onNodeWithText("${next}年").performClick()
            // No data for the next year is held yet, so its page starts empty.
            rule.waitForText("暂无 $next 年放假安排")
            rule.onNodeWithContentDescription("更新调休").performClick()
            rule.waitForText("已更新:")
            rule.waitForText("$next 年")
            // These counts come from the copied 2026 file, since only the year digits were
            // changed.
            rule.waitForText("放 9 天 · 补 2 天")
            assertTrue(File(app().filesDir, "holidays/$next.json").exists())
            // Waits up to 20 seconds for the first 已更新 message to clear, so the 数据已是最新 (already up
            // to date) after the next tap is a new message.
            rule.waitUntil(20_000) { rule.onAllNodesWithText("已更新:", substring = true).fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithContentDescription("更新调休").performClick()
            rule.waitForText("数据已是最新")
            rule.onNodeWithText("设置").performClick()
            // The sorted year list now ends with the next year.
            rule.waitForText("、${next}年")
            // Matches the date part of UPDATED_FORMAT, whose pattern puts a space before the time.
            rule.waitForText(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy年M月d日 ")))
        }
    }

    @Test
    fun dailyWorkerRefreshesAndReschedules() {
        awaitStartupRefresh()
        runBlocking { app().store.upsertAlarm(Alarm(id = 5, hour = 6, minute = 45)) }
        val alarmManager = shadowOf(app().getSystemService(AlarmManager::class.java))
        // Storing the alarm alone registers nothing with AlarmManager.
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        HolidayStub(folderWith(LocalDate.now().year, next)).use {
            val request = OneTimeWorkRequest.from(HolidayRefreshWorker::class.java)
            WorkManager.getInstance(app()).enqueue(request)
            eventually { WorkManager.getInstance(app()).getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
        }
        assertTrue(app().holidayRepo.data.value.hasYear(next))
        // After the worker has run, exactly one alarm is registered: the one stored with id 5.
        assertEquals(1, alarmManager.scheduledAlarms.size)
    }

    @Test
    fun rejectedPrimaryAnswerFallsBackToMirror() {
        val year = 2031
        val body = """{"year": $year, "papers": [], "days": [{"name": "元旦", "date": "$year-01-01", "isOffDay": true}]}"""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val bytes = (if (ex.requestURI.path.startsWith("/api/")) """{"code": 1}""" else body).toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.write(bytes); ex.close()
            }
            start()
        }
        val previous = System.getProperty("holiday.api.base")
        // Points holiday.api.base at the local server for this test; the finally block puts the
        // earlier value back.
        System.setProperty("holiday.api.base", "http://127.0.0.1:${server.address.port}")
        try {
            val result = runBlocking { app().holidayRepo.refresh(setOf(year)) }
            assertEquals(listOf(year), result.updated)
            assertEquals("元旦", app().holidayRepo.data.value[LocalDate.of(year, 1, 1)]?.name)
        } finally {
            System.setProperty("holiday.api.base", previous)
            server.stop(0)
        }
    }

    @Test
    fun yearTheServerLacksIsReportedFailed() {
        // folderWith with no years gives the stub an empty folder, so it has no file for 2030.
        HolidayStub(folderWith()).use {
            val result = runBlocking { app().holidayRepo.refresh(setOf(2030)) }
            assertEquals(listOf(2030), result.failed)
            assertFalse(result.allCached)
            assertFalse(app().holidayRepo.data.value.hasYear(2030))
        }
    }

    @Test
    fun cacheFileOverridesBundledYear() {
        File(app().filesDir, "holidays").mkdirs()
        File(app().filesDir, "holidays/2026.json").writeText(
            """{"year": 2026, "days": [{"name": "测试", "date": "2026-12-20", "isOffDay": false}]}""",
        )
        app().holidayRepo.loadLocal()
        val data = app().holidayRepo.data.value
        assertEquals("测试", data[LocalDate.of(2026, 12, 20)]?.name)
        // The cache file lists one day, so a date it does not list comes back null, while the
        // bundled 2025 year still loads beside it.
        assertEquals(null, data[LocalDate.of(2026, 2, 15)])
        assertTrue(data.hasYear(2025))
    }
}
