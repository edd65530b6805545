package mx.syrora.checador

import android.os.Looper
import com.google.android.play.core.appupdate.StandInPlayStore
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import mx.syrora.checador.standin.HostRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult

@RunWith(RobolectricTestRunner::class)
class PlayUpdateTest {
    @get:Rule val host = HostRule()

    @After fun resetPlay() {
        StandInPlayStore.availability = UpdateAvailability.UPDATE_NOT_AVAILABLE
        StandInPlayStore.immediateAllowed = true
    }

    @Test
    fun anAvailableUpdateStartsTheImmediateFlowAndResumingRelaunchesIt() {
        StandInPlayStore.availability = UpdateAvailability.UPDATE_AVAILABLE
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val flow = main.updateFlows().single()
        assertEquals(AppUpdateType.IMMEDIATE, flow.intent.getIntExtra("type", -1))

        // Left half-way: back in the app, the flow Play reports in progress is opened again.
        main.pause().resume()
        assertEquals(1, main.updateFlows().size)
    }

    @Test
    fun noUpdateOrNoImmediateTypeStartsNothing() {
        for ((availability, immediate) in listOf(UpdateAvailability.UPDATE_NOT_AVAILABLE to true, UpdateAvailability.UPDATE_AVAILABLE to false)) {
            StandInPlayStore.availability = availability
            StandInPlayStore.immediateAllowed = immediate
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().pause().resume()
            assertEquals(emptyList<IntentForResult>(), main.updateFlows())
        }
    }

    /** The screens the activity opened for a result that are Play's update flow (the rest: permission requests). */
    private fun ActivityController<MainActivity>.updateFlows(): List<IntentForResult> {
        shadowOf(Looper.getMainLooper()).idle()
        return generateSequence { shadowOf(get()).nextStartedActivityForResult }
            .filter { it.intent.action == StandInPlayStore.ACTION_UPDATE_FLOW }.toList()
    }
}
