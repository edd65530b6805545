package mx.syrora.checador

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
import androidx.camera.core.StandInCamera
import java.io.File
import mx.syrora.checador.standin.StandInFingerprintReader

/** Steps a person takes through the app's screens, shared by the tests. */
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

/** The person confirms the punch on the phone's prompt with an enrolled finger. */
fun AppRule.confirmWithFingerprint() {
    waitUntil(30_000) { waitForIdle(); StandInFingerprintReader.isPrompting }
    StandInFingerprintReader.touch()
}

/** Activation with a code, up to the next screen's text. */
fun AppRule.activate(code: String) {
    waitForText("Activa este telefono")
    onNode(hasSetTextAction()).performTextInput(code)
    tap("Activar")
}

/** The stand-in camera looks at [name] from the test scenes. */
fun scene(name: String) {
    StandInCamera.scene = File("src/test/resources/scenes/$name")
}

/** The app is closed and opened again: a new activity with new view models, the same data. */
fun AppRule.relaunch() {
    activityRule.scenario.close()
    ActivityScenario.launch(MainActivity::class.java)
}

/**
 * The worker of the app's unique work [workName], made as WorkManager makes it: by class name,
 * through the app's own worker factory (Hilt's).
 */
fun appWorker(workName: String, workerClass: Class<*>): ListenableWorker? {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val config = (context as ChecadorApp).workManagerConfiguration
    val wm = WorkManager.getInstance(context) as WorkManagerImpl
    val work = wm.getWorkInfosForUniqueWork(workName).get().first()
    val params = WorkerParameters(
        work.id, Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, config.executor,
        config.workerCoroutineContext, wm.workTaskExecutor, config.workerFactory,
        WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
        WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor),
    )
    return config.workerFactory.createWorker(context, workerClass.name, params)
}
