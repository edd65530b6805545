package mx.syrora.checador

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.net.URL
import mx.syrora.checador.standin.Backend
import mx.syrora.checador.standin.HostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class SiteUpdateTest {
    private val app = createAndroidComposeRule<MainActivity>()
    private val newerOnSite = object : ExternalResource() {
        override fun before() { Backend.updateVersionCode = 23; Backend.updateApkBytes = byteArrayOf(0x50, 0x4b, 3, 4) }
    }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(newerOnSite).around(app)

    @Test
    fun theOfferAsksForTheInstallPermissionAndLaterClosesIt() {
        app.waitForText("Hay una versión nueva del checador")
        app.waitForText("La versión 23 ya salió")
        app.tap("Actualizar ahora")
        val settings = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:mx.syrora.checador", settings.dataString)

        app.tap("Más tarde")
        app.waitUntil { !app.shows("Hay una versión nueva") }
    }

    @Test
    fun withThePermissionTheDownloadShowsItsProgressAndASignedPackageOpensTheInstaller() {
        val apk = download(signer = "ok")
        val installer = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://mx.syrora.checador.updates/descargas/luft-checador-23.apk", installer.dataString)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertTrue(apk.exists())
    }

    @Test
    fun aPackageSignedByAnotherKeyIsDeletedAndTheOfferCloses() {
        val apk = download(signer = "other")
        assertFalse(apk.exists())
        assertFalse(generateSequence { shadowOf(app.activity).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW })
    }

    /** Taps "Actualizar ahora" with the permission granted and completes the download as the system would. */
    private fun download(signer: String): File {
        val pm = shadowOf(app.activity.packageManager)
        pm.setCanRequestPackageInstalls(true)
        pm.getInternalMutablePackageInfo(app.activity.packageName).signingInfo = signedBy("ok")
        app.waitForText("La versión 23 ya salió")
        app.tap("Actualizar ahora")

        val downloads = shadowOf(app.activity.getSystemService(DownloadManager::class.java))
        app.waitUntil(20_000) { downloads.requestCount == 1 }
        val request = shadowOf(downloads.getRequest(0))
        request.totalSize = 4_000
        request.bytesSoFar = 1_800
        app.waitForText("45%")

        val apk = File(request.destination.path!!)
        apk.writeBytes(URL(request.uri.toString()).readBytes())
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = app.activity.packageName
            signingInfo = signedBy(signer)
        })
        request.bytesSoFar = 4_000
        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.waitUntil(20_000) { !app.shows("Hay una versión nueva") }
        return apk
    }

    private fun signedBy(name: String) = SigningInfo().also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(name.toByteArray())))
    }
}
