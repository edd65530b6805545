/*
 * Drives both update paths, ActualizadorDesdeElSitio.buscar and UpdateChecker.check, against the
 * manifest that the Backend object serves, changing its version code or whole body between calls.
 * Each call reads Backend again, so the order of the assignments inside a test decides what each
 * assertion sees.
 */
package mx.syrora.checador

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import mx.syrora.checador.data.update.ActualizadorDesdeElSitio
import mx.syrora.checador.data.update.UpdateChecker
import mx.syrora.checador.data.update.UpdateStatus
import mx.syrora.checador.data.update.VersionRemota
import mx.syrora.checador.standin.Backend
import mx.syrora.checador.standin.HostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Only a version_code above the installed build's 22, in a readable manifest, counts as an update. */
@RunWith(RobolectricTestRunner::class)
class UpdateVersionRuleTest {
    @get:Rule val host = HostRule()

    /**
     * Both paths are expected to report this package location for version 23, together with the
     * name and notes read from the manifest.
     */
    private val apkUrl = "http://127.0.0.1:54321/updates/checador-23.apk"

    @Test
    fun theSiteManifestOffersOnlyANewerVersion() = runBlocking {
        val sitio = ActualizadorDesdeElSitio(ApplicationProvider.getApplicationContext())
        Backend.updateVersionCode = 23
        assertEquals(VersionRemota(23, "1.23", apkUrl, "Version 23 del checador (stand-in)"), sitio.buscar())
        Backend.updateVersionCode = 22
        assertNull(sitio.buscar())
        // A version_code given as text instead of a number makes the manifest unreadable, so
        // buscar returns null rather than failing.
        Backend.updateManifestBody = """{"version_code": "veintitres"}"""
        assertNull(sitio.buscar())
    }

    @Test
    fun updateCheckerReportsOnlyANewerVersionWithItsPackage() = runBlocking {
        val checker = UpdateChecker()
        Backend.updateVersionCode = 23
        assertEquals(UpdateStatus("1.23", apkUrl, "Version 23 del checador (stand-in)"), checker.check())
        Backend.updateVersionCode = 22
        assertNull(checker.check())
        // Version 24 is higher than 22 but this body has no package location or notes, and the
        // checker still returns null.
        Backend.updateManifestBody = """{"version_code": 24, "version_name": "1.24"}"""
        assertNull(checker.check())
        // A body that is not JSON at all also ends in null; any exception would fail the
        // runBlocking test.
        Backend.updateManifestBody = "<html>no encontrado</html>"
        assertNull(checker.check())
    }
}
