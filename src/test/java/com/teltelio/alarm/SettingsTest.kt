/*
 * Compose UI tests on MainActivity. They check that the guide appears only on first launch. They
 * also check that rest-day changes on the settings tab re-register a stored workday alarm at the
 * time WorkdayCalculator computes and update its next-ring text on the alarm tab. Store writes and
 * rescheduling finish asynchronously, so results are polled with eventually.
 */
package com.teltelio.alarm

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.data.RestPattern
import com.teltelio.alarm.logic.WorkdayCalculator
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun guideShowsOnceThenTabs() {
        rule.onNodeWithText("开始使用").performClick()
        rule.waitForText("还没有闹钟")
        // Closing and relaunching the activity checks that dismissing the guide lasts beyond one
        // launch.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("还没有闹钟")
        rule.onNodeWithText("开始使用").assertDoesNotExist()
    }

    @Test
    fun restDaysAndCustomDaysMoveWorkdayAlarm() {
        val alarm = Alarm(id = 1, hour = 7, minute = 30)
        // Stored before the guide is dismissed, so the alarm exists when the tabs first show.
        runBlocking { app().store.upsertAlarm(alarm) }
        rule.onNodeWithText("开始使用").performClick()
        rule.waitForText("今天")
        rule.onNodeWithText("设置").performClick()

        rule.onNodeWithText(RestPattern.REST_SUNDAY.label).performClick()
        eventually { runBlocking { app().store.settingsOnce() }.restPattern == RestPattern.REST_SUNDAY }
        // custom rest on every weekday too: a workday alarm is left with make-up workdays only
        rule.onNodeWithText(RestPattern.CUSTOM.label).performClick()
        // Exact match, so the weekday chip is found rather than longer texts that contain the same
        // characters.
        rule.waitForText("周一", substring = false)
        for (day in listOf("周一", "周二", "周三", "周四", "周五")) rule.onNodeWithText(day).performClick()
        // After tapping Monday to Friday, all seven days must be rest days, so the custom set must
        // already hold Saturday and Sunday.
        eventually { runBlocking { app().store.settingsOnce() }.restDays() == (1..7).toSet() }

        val settings = runBlocking { app().store.settingsOnce() }
        val data = app().holidayRepo.data.value
        val next = WorkdayCalculator.nextTrigger(alarm, settings, data, LocalDateTime.now())
        val millis = next?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        // registeredAt gives null when no live registration exists, so a null next trigger also
        // passes.
        eventually { registeredAt(alarm.id) == millis }
        rule.onNodeWithText("闹钟").performClick()
        rule.waitForText(next?.let { "下次 " + WorkdayCalculator.describeNextTrigger(it, data) } ?: "暂无响铃计划")
    }
}
