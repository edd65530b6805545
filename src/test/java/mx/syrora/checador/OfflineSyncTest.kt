package mx.syrora.checador

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import mx.syrora.checador.data.sync.PunchSyncWorker
import mx.syrora.checador.standin.Backend
import mx.syrora.checador.standin.HostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OfflineSyncTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(app)

    /**
     * Runs the app's queued sync work as WorkManager starts it: the worker comes from the app's
     * worker factory (Hilt's) by class name. (Robolectric's connectivity doesn't release
     * WorkManager's network constraint, so the run is started here.)
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun runSync(): ListenableWorker.Result {
        val worker = appWorker(PunchSyncWorker.WORK_NAME, PunchSyncWorker::class.java)
        // The worker's calls answer on the main looper (Play Integrity gives up after its time-out),
        // so the looper is kept turning while it waits.
        val result = CoroutineScope(Dispatchers.Default).async { (worker as CoroutineWorker).doWork() }
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); result.isCompleted }
        return result.getCompleted()
    }

    @Test
    fun aPunchQueuedOfflineIsSentOnceByTheBackgroundSync() {
        Backend.clockOverride = MONDAY_10AM
        grantPunchPermissions()
        placePhone(19.4327, -99.1331)
        app.activate("264851")
        app.waitForText("Carla Mendez")

        Backend.refusePunches = true
        app.tapWhenEnabled("Registrar entrada")
        app.confirmWithFingerprint()
        app.waitForText("Guardada sin conexion")
        app.waitForText("pendiente de verificacion")
        app.tap("Listo")
        app.waitForText("1 checada(s) pendientes de verificar")
        // Still refused: the sync asks to be retried and keeps the punch.
        assertEquals(ListenableWorker.Result.retry(), runSync())
        assertEquals(0, Backend.punches().size)

        Backend.refusePunches = false
        assertEquals(ListenableWorker.Result.success(), runSync())
        val sent = Backend.punches().single()
        app.relaunch()
        app.waitForText("Carla Mendez")
        assertFalse(app.shows("pendientes de verificar"))

        // A second sync has nothing to send.
        assertEquals(ListenableWorker.Result.success(), runSync())
        assertEquals(listOf(sent["client_operation_id"]), Backend.punches().map { it["client_operation_id"] })
    }
}
