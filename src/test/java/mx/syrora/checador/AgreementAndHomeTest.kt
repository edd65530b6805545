package mx.syrora.checador

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import mx.syrora.checador.data.local.DeviceSigningKey
import mx.syrora.checador.standin.Backend
import mx.syrora.checador.standin.HostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AgreementAndHomeTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(app)

    @Test
    fun bothAgreementsMustBeTickedThenHomeShowsTheEmployee() {
        Backend.clockOverride = MONDAY_10AM
        app.activate("482913")
        app.waitForText("Convenio de registro de asistencia")
        assertTrue(app.shows("Aviso de privacidad"))
        val accept = app.onNodeWithText("Aceptar y continuar")
        accept.assertIsNotEnabled()
        app.onAllNodes(isToggleable())[0].performClick()
        accept.assertIsNotEnabled()
        app.onAllNodes(isToggleable())[1].performClick()
        accept.assertIsEnabled().performClick()

        app.waitForText("Ana Lopez")
        app.waitForText("Obra Centro")
        app.waitForText("En turno · Matutino, hasta las 17:00")
        assertEquals("agr-labor-3", Backend.acceptances().last()["labor_agreement_id"].toString().trim('"'))
        app.onNodeWithText("Registrar entrada").assertIsEnabled()
    }

    @Test
    fun nothingToAcceptGoesHomeWhereTheKeyIsRegisteredAgainAndSignOutEndsTheSession() {
        app.activate("264851")
        app.waitForText("Carla Mendez")
        // The key is lost from the phone: home offers a new one, registered with the server.
        DeviceSigningKey().delete()
        app.relaunch()
        app.waitForText("Crear una llave nueva")
        app.tap("Crear una llave nueva")
        app.waitUntil(20_000) { !app.shows("dejo de ser valida") }
        app.onNodeWithText("Registrar entrada").assertIsEnabled()

        app.tap("Salir de mi cuenta")
        app.onNodeWithText("Salir").performClick()
        app.waitForText("Activa este telefono")
        app.relaunch()
        app.waitForText("Activa este telefono")
    }
}
