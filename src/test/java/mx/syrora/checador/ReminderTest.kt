package mx.syrora.checador

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.work.Data
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import mx.syrora.checador.data.reminders.ReminderWorker
import mx.syrora.checador.standin.HostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(app)

    @Test
    fun theDailyWorkRunsThroughTheAppsWorkerFactoryAndPostsTheReminder() {
        val application = app.activity.application as ChecadorApp
        // The first period of the daily work is due at once: the app's WorkManager runs it.
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
        app.waitUntil(20_000) { notifications.size() == 1 }
        val reminder = notifications.getNotification(ReminderWorker.NOTIFICATION_ID)
        assertEquals(ReminderWorker.CHANNEL_ID, reminder.channelId)
        assertEquals("No olvides checar", shadowOf(reminder).contentTitle)
        assertEquals(MainActivity::class.java.name, shadowOf(reminder.contentIntent).savedIntent.component!!.className)

        // The worker comes from the app's own factory (Hilt's), found by the worker's class name.
        val config = application.workManagerConfiguration
        val wm = WorkManager.getInstance(application) as WorkManagerImpl
        val daily = wm.getWorkInfosForUniqueWork(ReminderWorker.WORK_NAME).get().single()
        val params = WorkerParameters(
            daily.id, Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, config.executor,
            config.workerCoroutineContext, wm.workTaskExecutor, config.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor),
        )
        assertTrue(config.workerFactory.createWorker(application, ReminderWorker::class.java.name, params) is ReminderWorker)
    }
}
