/*
 * The app's start under Robolectric (README): App, then MainActivity, as Android starts them.
 * Run with mvn -B -q test -Dtest=StartApp [-Dstart.steps="tap:调休;wait:春节;shot:holiday"]
 * Steps, separated by ';': tap:TEXT clicks the node showing TEXT (or described by it), type:TEXT
 * types into the focused text field, wait:TEXT waits until TEXT shows, drag:TEXT:N drags what
 * shows TEXT up by N rows of a time wheel (down when negative), as a finger would, sleep:N lets N
 * seconds pass, switch:N taps the N-th switch (from 0), back presses back, shot:NAME saves
 * target/screenshots/NAME.png. At the end it saves start.png and prints the texts on the screen.
 */
package com.teltelio.alarm

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isFocused
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        for (step in System.getProperty("start.steps").orEmpty().split(';').filter { it.isNotBlank() }) {
            val (verb, arg) = step.split(':', limit = 2).let { it[0].trim() to it.getOrElse(1) { "" } }
            println("> $verb $arg")
            when (verb) {
                "tap" -> rule.onAllNodes(hasText(arg) or hasContentDescription(arg), useUnmergedTree = true).onFirst()
                    .apply { runCatching { performScrollTo() } }.performClick()
                "switch" -> rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[arg.toInt()].performClick()
                "type" -> rule.onNode(isFocused()).performTextInput(arg)
                "wait" -> rule.waitForText(arg)
                "drag" -> arg.split(':').let { (text, rows) -> rule.dragWheel(text, rows.toInt()) }
                "sleep" -> repeat(arg.toInt() * 10) { Thread.sleep(100); rule.waitForIdle() }
                "back" -> rule.runOnUiThread { (rule.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
                "shot" -> Screenshots.saveScreen("$arg.png")
            }
            rule.waitForIdle()
        }
        println("screenshot: " + Screenshots.saveScreen("start.png").absolutePath)
        printTexts(rule.onAllNodes(isRoot(), useUnmergedTree = true))
    }

    private fun printTexts(roots: SemanticsNodeInteractionCollection) {
        val out = mutableListOf<String>()
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
            n.children.forEach(::walk)
        }
        roots.fetchSemanticsNodes().forEach(::walk)
        println("screen texts:\n  " + out.joinToString("\n  "))
    }
}
