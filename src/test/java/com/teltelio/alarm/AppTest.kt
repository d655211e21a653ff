/*
 * Checks start-up and the first screens. The bundled holidays cover this year and 2025, and
 * exactly one unique holiday_refresh work is queued. The guide leads to the alarm list and then to
 * the holiday tab.
 */
package com.teltelio.alarm

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startLoadsBundledHolidaysAndEnqueuesDailyRefresh() {
        val app = app()
        assertTrue(app.holidayRepo.data.value.hasYear(LocalDate.now().year))
        assertTrue(app.holidayRepo.data.value.hasYear(2025))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("holiday_refresh").get()
        assertEquals(1, work.size)
    }

    @Test
    fun mainActivityShowsGuideThenAlarmListAndHolidayTab() {
        rule.onNodeWithText("开始使用").performClick()
        rule.waitForText("还没有闹钟")
        rule.onNodeWithText("今天").assertExists()
        rule.onNodeWithText("明天").assertExists()
        rule.onNodeWithText("调休").performClick()
        // The holiday tab shows a label for the current year plus one, written as the number
        // followed by 年.
        rule.waitForText("${LocalDate.now().year + 1}年")
    }
}
