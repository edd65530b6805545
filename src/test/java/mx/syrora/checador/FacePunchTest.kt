package mx.syrora.checador

import androidx.camera.core.StandInCamera
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mx.syrora.checador.data.biometric.FaceRecognitionCapture
import mx.syrora.checador.data.biometric.MlKitFaceAnalyzer
import mx.syrora.checador.standin.Backend
import mx.syrora.checador.standin.HostRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FacePunchTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(app)

    /** Lets the camera deliver frames of the current scene for a while. */
    private fun lookAtCamera(millis: Long) {
        val until = System.currentTimeMillis() + millis
        app.waitUntil(millis + 5_000) { System.currentTimeMillis() > until }
    }

    @Test
    fun anEnrolledEmployeePassesTheLivenessChallengeAndPunchesWithHerFace() {
        Backend.clockOverride = MONDAY_10AM
        grantPunchPermissions()
        placePhone(19.4327, -99.1331)
        scene("face.png")
        app.activate("264851")
        app.waitForText("Carla Mendez")
        app.tapWhenEnabled("Registrar mi rostro")
        app.waitUntil(120_000) { app.onAllNodes(hasText("Probar reconocimiento") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.tap("Autorizo registrar mi rostro")
        (1..3).forEach { app.tap("Tomar captura"); app.waitForText("Capturas: $it de 3") }
        app.tap("Terminar y guardar")
        app.waitForText("Carla Mendez")

        // Two faces in front of the camera fail the scan; it starts again.
        scene("two_faces.png")
        app.tapWhenEnabled("Registrar entrada")
        app.confirmWithFingerprint()
        app.waitForText("Hay mas de una cara frente a la camara")
        // A slow network: frames seen before the new challenge arrives don't fail the new scan.
        scene("face.png")
        Backend.answerDelayMillis = 1_500
        app.tap("Reintentar")
        app.waitForText("Acerca tu cara despacio a la cámara.")
        Backend.answerDelayMillis = 0
        lookAtCamera(1_000)
        scene("face_closer.png")
        app.waitForText("Folio")
        app.waitForText("Checada registrada")

        val punch = Backend.punches().single()
        assertEquals("\"face\"", punch["verification_method"].toString())
        assertEquals("\"valid\"", punch["status"].toString())
    }

    @Test
    fun aFaceIsMeasuredTheSameWhicheverWayTheCameraSensorIsMounted() {
        scene("face.png")
        val camera = FaceRecognitionCapture(ApplicationProvider.getApplicationContext(), MlKitFaceAnalyzer())
        fun widthRatio(sensorRotation: Int): Float {
            StandInCamera.sensorRotationDegrees = sensorRotation
            var seen: MlKitFaceAnalyzer.Frame? = null
            CoroutineScope(Dispatchers.Unconfined).launch { camera.start(app.activity) { if (it.faceCount == 1) seen = it } }
            app.waitUntil(10_000) { app.waitForIdle(); seen != null }
            camera.stop()
            return seen!!.boundingBoxRatio
        }
        assertEquals(widthRatio(0), widthRatio(270), 0.02f)
    }
}
