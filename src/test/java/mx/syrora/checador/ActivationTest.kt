package mx.syrora.checador

import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
class ActivationTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(app)

    @Test
    fun seededCodeEnrolsThePhoneAndASavedSessionPassesStraightOn() {
        app.activate("482913")
        app.waitForText("Antes de empezar")
        val device = Backend.devices().single()
        assertEquals("emp-ana", device["employee_id"].toString().trim('"'))

        app.relaunch()
        app.waitForText("Antes de empezar")
    }

    @Test
    fun shortAndRefusedCodesShowTheirMessages() {
        app.activate("48291")
        app.waitForText("El codigo es de 6 digitos.")
        app.activate("9")
        app.waitForText("Codigo invalido, ya usado o vencido. Pidele otro a RH.")
        assertEquals(0, Backend.devices().size)
    }
}
