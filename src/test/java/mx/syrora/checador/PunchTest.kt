package mx.syrora.checador

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.ZoneId
import java.time.ZonedDateTime
import mx.syrora.checador.standin.Backend
import mx.syrora.checador.standin.HostRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Puts the phone at a place, as its location provider reports it. */
fun placePhone(latitude: Double, longitude: Double, accuracy: Float = 8f) {
    val context = ApplicationProvider.getApplicationContext<Application>()
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
}

fun grantPunchPermissions() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)

/** A weekday at 10:00 in the seed's time zone: inside the seeded shifts. */
val MONDAY_10AM: ZonedDateTime = ZonedDateTime.of(2030, 1, 7, 10, 0, 0, 0, ZoneId.of("America/Mexico_City"))

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PunchTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(app)

    private fun phoneHasBiometrics(yes: Boolean) = Shadow.extract<ShadowBiometricManager>(
        app.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(yes)

    @Test
    fun insideAWorksitePunchInShowsTheReceipt() {
        Backend.clockOverride = MONDAY_10AM
        grantPunchPermissions()
        placePhone(19.4327, -99.1331)
        app.activate("264851")
        app.waitForText("Carla Mendez")
        app.tapWhenEnabled("Registrar entrada")
        app.confirmWithFingerprint()
        app.waitForText("Folio 1001")
        val punch = Backend.punches().single()
        assertEquals("\"valid\"", punch["status"].toString())
        assertEquals("\"device_biometric\"", punch["verification_method"].toString())
    }

    @Test
    fun blockedPunchesExplainWhyAndAPunchOutsideTheShiftGoesToReview() {
        Backend.clockOverride = MONDAY_10AM.withHour(20)
        placePhone(19.50, -99.20)
        app.activate("482913")
        app.waitForText("Antes de empezar")
        app.onAllNodes(isToggleable())[0].performClick()
        app.onAllNodes(isToggleable())[1].performClick()
        app.tap("Aceptar y continuar")
        app.waitForText("Ana Lopez")

        // Location permission refused.
        app.tapWhenEnabled("Registrar entrada")
        app.waitUntil { shadowOf(app.activity).lastRequestedPermission != null }
        val asked = shadowOf(app.activity).lastRequestedPermission
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        app.waitForText("Hace falta permiso de ubicacion.")
        app.tap("Cerrar")

        // Outside every worksite, off-site not allowed for her.
        grantPunchPermissions()
        app.tapWhenEnabled("Registrar entrada")
        app.waitForText("No tienes autorizado checar fuera de las ubicaciones de la empresa")
        app.tap("Cerrar")

        // The mock-location setting is on.
        placePhone(19.4327, -99.1331)
        Settings.Secure.putString(app.activity.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, "1")
        app.tapWhenEnabled("Registrar entrada")
        app.waitForText("Hay una app de ubicacion simulada activa")
        app.tap("Cerrar")

        // A phone with no fingerprint or face unlock can't confirm who punches: nothing is signed.
        Settings.Secure.putString(app.activity.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, "0")
        phoneHasBiometrics(false)
        app.tapWhenEnabled("Registrar entrada")
        app.waitForText("No se pudo confirmar: Este telefono no tiene lector de huella ni desbloqueo facial.")
        app.tap("Cerrar")
        assertEquals(0, Backend.punches().size)

        // Inside the worksite at 20:00, after her shift: recorded, with the review note.
        phoneHasBiometrics(true)
        app.tapWhenEnabled("Registrar entrada")
        app.confirmWithFingerprint()
        app.waitForText("Folio")
        app.waitForText("Estas fuera del horario de Matutino (de 08:00 a 17:00). Se registra y la revisa RH.")
        assertEquals("\"pending_review\"", Backend.punches().single()["status"].toString())
    }
}
