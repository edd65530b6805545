package mx.syrora.checador

import androidx.camera.core.StandInCamera
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import mx.syrora.checador.standin.Backend
import mx.syrora.checador.standin.HostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OffsitePunchTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(app)

    @Test
    fun offsiteThePhotoOfThePlaceIsUploadedAndGoesWithThePunch() {
        Backend.clockOverride = MONDAY_10AM
        StandInCamera.scene = File("src/test/resources/scenes/no_face.png")
        grantPunchPermissions()
        placePhone(19.4400, -99.1332)
        app.activate("735160")
        app.waitForText("Antes de empezar")
        app.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
        app.onAllNodes(androidx.compose.ui.test.isToggleable())[1].performClick()
        app.tap("Aceptar y continuar")
        app.waitForText("Roberto Diaz")
        app.tapWhenEnabled("Registrar entrada")
        app.confirmWithFingerprint()
        app.waitForText("Tomar foto del lugar")
        app.waitUntil(20_000) { runCatching { app.onNodeWithText("Tomar foto del lugar").assertIsEnabled() }.isSuccess }

        // The upload fails first: its message shows and the photo can be taken again.
        Backend.down = true
        app.tap("Tomar foto del lugar")
        app.waitForText("No se pudo subir la foto")
        Backend.down = false
        app.tap("Tomar foto del lugar")
        app.waitForText("Folio")
        app.waitForText("En obra, a ")

        val punch = Backend.punches().single()
        val path = punch["audit_photo_path"].toString().trim('"')
        assertEquals(true, path.startsWith("emp-beto/") && path.endsWith("/" + punch["client_operation_id"].toString().trim('"') + ".jpg"))
        assertNotNull(Backend.storedObject(path))
    }
}
