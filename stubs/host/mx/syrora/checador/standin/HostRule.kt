// Host side of a run (stand-in for the phone and its backend): installs the stand-in keystore,
// starts the backend stand-in with its seed and resets it, and makes the phone one with a
// fingerprint enrolled (each punch's prompt waits for StandInFingerprintReader.touch()); after the
// run, the app's process ends.
package mx.syrora.checador.standin

import android.hardware.biometrics.BiometricManager
import androidx.camera.core.StandInCamera
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import org.junit.rules.ExternalResource
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

class HostRule : ExternalResource() {
    override fun before() {
        StandInKeyStore.install()
        Backend.start()
        Backend.reset()
        val biometrics = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(true)
        StandInFingerprintReader.reset()
        StandInCamera.openFailure = null
        StandInCamera.sensorRotationDegrees = 0
    }

    override fun after() {
        Backend.reset()
        // The process ends with the run: the next app start gets a WorkManager of its own.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }
}
