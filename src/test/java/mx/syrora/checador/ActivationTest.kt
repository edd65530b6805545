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

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(app)

    @Test
    fun seededCodeEnrolsThePhoneAndMovesToAgreements() {
        app.activate("482913")
        app.waitForText("Antes de empezar")
        assertEquals(1, Backend.devices().size)
    }
}
