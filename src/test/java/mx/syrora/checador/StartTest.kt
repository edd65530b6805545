/*
 * Launches MainActivity under Robolectric and checks what start-up leaves in place: a biometric
 * gate on the activity, a worker factory in the app's WorkManager configuration, a secure window,
 * a request for the notification permission, the reminder channel and one daily reminder work, and
 * last the activation text on screen. RuleChain runs HostRule as the outer rule, so its setup
 * comes before the activity is launched and its teardown after the activity is closed.
 */
package mx.syrora.checador

import android.Manifest
import android.app.NotificationManager
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.work.WorkManager
import mx.syrora.checador.data.reminders.ReminderWorker
import mx.syrora.checador.standin.HostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The compose rule is not annotated itself; it only runs as the inner link of the chain below.
     */
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(app)

    @Test
    fun startBuildsTheGraphPreparesTheReminderAndShowsActivation() {
        val activity = app.activity
        val application = activity.application as ChecadorApp
        assertNotNull(activity.biometricGate)
        assertNotNull(application.workManagerConfiguration.workerFactory)
        // FLAG_SECURE is one bit of the flags mask, so the test masks it out; any nonzero result
        // means the window was marked secure.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in
            shadowOf(activity).lastRequestedPermission.requestedPermissions)

        val channel = activity.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(ReminderWorker.CHANNEL_ID)
        assertNotNull(channel)
        // A second start keeps the one daily work.
        ReminderWorker.scheduleDaily(application)
        // Unique work lists every request enqueued under WORK_NAME, so a count of exactly one
        // shows the second schedule call did not add a second daily work.
        val daily = WorkManager.getInstance(application).getWorkInfosForUniqueWork(ReminderWorker.WORK_NAME).get()
        assertEquals(1, daily.size)

        app.waitForText("Activa este telefono")
    }
}
