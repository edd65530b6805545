package mx.syrora.checador

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString

/** Steps a person takes through the app's screens, shared by the job tests. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits for a text; on a time-out the screen's tree is printed before the failure. */
fun AppRule.waitForText(text: String, timeoutMillis: Long = 30_000) = try {
    waitUntil(timeoutMillis) { shows(text) }
} catch (e: ComposeTimeoutException) {
    println("Waiting for '$text', the screen shows:\n" + onRoot().printToString(maxDepth = 40))
    throw e
}

fun AppRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun AppRule.tap(text: String) = onNodeWithText(text, substring = true).performClick()

/** Taps a button once it is enabled (home disables its buttons while it reads its summary). */
fun AppRule.tapWhenEnabled(text: String) {
    waitUntil(20_000) { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    tap(text)
}

/** Activation with a code, up to the next screen's text. */
fun AppRule.activate(code: String) {
    waitForText("Activa este telefono")
    onNode(hasSetTextAction()).performTextInput(code)
    tap("Activar")
}

/** The app is closed and opened again: a new activity with new view models, the same data. */
fun AppRule.relaunch() {
    activityRule.scenario.close()
    ActivityScenario.launch(MainActivity::class.java)
}
