package mx.syrora.checador

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
        assertTrue(appWorker(ReminderWorker.WORK_NAME, ReminderWorker::class.java) is ReminderWorker)
    }
}
