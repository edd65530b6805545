package mx.syrora.checador

import android.Manifest
import android.app.Application
import androidx.camera.core.StandInCamera
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import mx.syrora.checador.data.biometric.FaceRecognitionCapture
import mx.syrora.checador.data.biometric.MlKitFaceAnalyzer
import mx.syrora.checador.data.camera.ContextPhotoCapture
import mx.syrora.checador.standin.Backend
import mx.syrora.checador.standin.HostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EnrollTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(app)

    /** From home to the enrolment screen, once the model is downloaded and the camera is on. */
    private fun openEnrolment() {
        app.tapWhenEnabled("Registrar mi rostro")
        app.waitUntil(120_000) {
            app.onAllNodes(hasText("Probar reconocimiento") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Carla (nothing to accept) activates with the camera allowed, and opens enrolment with consent. */
    private fun startWithConsent() {
        scene("face.png")
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        app.activate("264851")
        app.waitForText("Carla Mendez")
        openEnrolment()
        app.tap("Autorizo registrar mi rostro")
    }

    private fun capture(expectedCount: Int) {
        app.tap("Tomar captura")
        app.waitForText("Capturas: $expectedCount de 3")
    }

    @Test
    fun threeCapturesEnrolWithConsentAndTheRecognitionTestTellsTheSameFaceFromAnother() {
        startWithConsent()
        (1..3).forEach { capture(it) }
        app.tap("Terminar y guardar")
        app.waitForText("Carla Mendez")
        assertEquals(3, Backend.faceTemplates("emp-carla").size)
        assertEquals("v1-2026-08", Backend.consents().single()["consent_text_version"].toString().trim('"'))

        openEnrolment()
        app.tap("Probar reconocimiento")
        app.waitForText("COINCIDE ✓")
        assertTrue(app.shows("Parecido: "))
        scene("other_face.png")
        app.tap("Probar reconocimiento")
        app.waitForText("NO coincide ✗  (rostro no coincide")
    }

    @Test
    fun aPhotoWithNoFaceIsNotCountedAndFinishingNeedsThreeCapturesAndConsentStillGiven() {
        startWithConsent()
        capture(1)
        scene("no_face.png")
        app.tap("Tomar captura")
        app.waitForText("no se ve una cara clara; acerca el rostro y evita el contraluz")
        scene("face.png")
        capture(2)
        app.onNodeWithText("Terminar y guardar").assertIsNotEnabled().performClick()
        app.waitForIdle()
        assertTrue(Backend.consents().isEmpty() && Backend.faceTemplates("emp-carla").isEmpty())

        // Consent withdrawn after the third capture: finishing records nothing.
        capture(3)
        app.tap("Autorizo registrar mi rostro")
        app.onNodeWithText("Terminar y guardar").assertIsNotEnabled().performClick()
        app.waitForIdle()
        assertTrue(Backend.consents().isEmpty() && Backend.faceTemplates("emp-carla").isEmpty())
    }

    @Test
    fun aCameraThatCannotOpenEndsEachStartWithAFailure() {
        StandInCamera.openFailure = IllegalStateException("la camara la usa otra app")
        val context = ApplicationProvider.getApplicationContext<Application>()
        val starts = listOf(
            CoroutineScope(Dispatchers.Unconfined).async { ContextPhotoCapture(context).start(app.activity) },
            CoroutineScope(Dispatchers.Unconfined).async { FaceRecognitionCapture(context, MlKitFaceAnalyzer()).start(app.activity) {} },
        )
        shadowOf(Looper.getMainLooper()).idle()
        starts.forEach { assertTrue(it.isCompleted && it.getCompleted().isFailure) }
    }
}
