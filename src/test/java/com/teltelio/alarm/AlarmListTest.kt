/*
 * Drives MainActivity through its UI and then checks the store. Each test passes the guide and
 * works the alarm list, the editor, a card's menu or the delete dialog by their visible texts. It
 * then compares the stored alarms with what was done on screen.
 */
package com.teltelio.alarm

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltelio.alarm.data.Alarm
import com.teltelio.alarm.data.RepeatType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AlarmListTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads a store snapshot synchronously, so the assertions can compare stored fields directly.
     */
    private fun stored() = runBlocking { app().store.alarmsOnce() }

    private fun openList() {
        // The guide always comes first, so the list is reached only through its start button; 今天
        // (today) shows once the list is up.
        rule.onNodeWithText("开始使用").performClick()
        rule.waitForText("今天")
    }

    @Test
    fun addWorkdayAlarmThroughEditor() {
        openList()
        rule.onNodeWithText("添加").performClick()
        rule.waitForText("添加闹钟")
        // The add button opens the editor at 07:00, so moving the minute wheel from 00 to 30 gives
        // the 07:30 that the save message and the assertions expect.
        rule.dragWheel("00", 30)
        rule.onNodeWithText("例如:上班").performClick()
        rule.onNodeWithText("例如:上班").performTextInput("上班")
        // The save button sits at the bottom of the scrolling editor, so it is scrolled into view
        // before the click.
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitForText("已保存 07:30 · 下次响铃")

        val alarm = stored().single()
        assertEquals(listOf(7, 30, "上班"), listOf(alarm.hour, alarm.minute, alarm.label))
        // The repeat chips were never touched, so WORKDAY comes from Alarm's default.
        assertEquals(RepeatType.WORKDAY, alarm.repeatType)
        rule.onNodeWithText("工作日 · 智能调休").assertExists()
        eventually { registeredAt(alarm.id) != null }
    }

    @Test
    fun cardSwitchSkipRestoreAndDelete() {
        runBlocking {
            app().store.upsertAlarm(Alarm(id = 1, hour = 7, minute = 30, label = "上班"))
            // Days 6 and 7 are ISO Saturday and Sunday, and the test waits for the list to show 周末
            // (weekend) for this card.
            app().store.upsertAlarm(Alarm(id = 2, hour = 22, minute = 0, repeatType = RepeatType.WEEKLY, weeklyDays = setOf(6, 7)))
        }
        openList()
        rule.waitForText("周末")

        // the second card's switch: off, then its card has no plan
        val switches = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))
        // Index 1 relies on the 07:30 card being listed before the 22:00 one.
        switches[1].performClick()
        rule.waitForText("暂无响铃计划")
        eventually { stored().single { it.id == 2L }.enabled.not() }

        // skip the first once, then restore it
        val before = stored().single { it.id == 1L }
        rule.onAllNodesWithText("更多").onFirst().performClick()
        rule.onNodeWithText("跳过下一次").performClick()
        rule.waitForText("已设下次跳过")
        eventually { stored().single { it.id == 1L }.skipOnce }
        rule.onAllNodesWithText("更多").onFirst().performClick()
        rule.onNodeWithText("恢复下次响铃").performClick()
        eventually { !stored().single { it.id == 1L }.skipOnce }
        assertEquals(before, stored().single { it.id == 1L })

        // delete the second after confirming
        rule.onAllNodesWithText("更多").onLast().performClick()
        rule.onNodeWithText("删除").performClick()
        rule.waitForText("确定删除 22:00")
        // 删除 (delete) also labels the menu item, so the match is narrowed to the button inside the
        // confirmation dialog.
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        eventually { stored().map { it.id } == listOf(1L) }
        rule.waitUntil { rule.onAllNodesWithText("22:00").fetchSemanticsNodes().isEmpty() }
    }
}
