// Stand-in for the phone's fingerprint reader behind android.hardware.biometrics.BiometricPrompt, for
// Robolectric runs (a shadow, registered in robolectric.properties). It is not the real thing: a
// prompt waits until the run touches the reader with an enrolled finger, and then succeeds with the
// prompt's own crypto object, as a reader does once the person is verified.
package mx.syrora.checador.standin

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BiometricPrompt::class)
class StandInFingerprintReader {

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        val prompt = Prompt(crypto, executor, callback)
        waiting = prompt
        cancel.setOnCancelListener { if (waiting === prompt) waiting = null }
    }

    private class Prompt(
        val crypto: BiometricPrompt.CryptoObject,
        val executor: Executor,
        val callback: BiometricPrompt.AuthenticationCallback,
    )

    companion object {
        @Volatile private var waiting: Prompt? = null

        /** A prompt is on the screen, waiting for a finger. */
        @JvmStatic val isPrompting: Boolean get() = waiting != null

        /** The enrolled finger touches the reader: the waiting prompt succeeds. */
        @JvmStatic fun touch() {
            val prompt = checkNotNull(waiting) { "no prompt is waiting for a finger" }
            waiting = null
            val result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, prompt.crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
            )
            prompt.executor.execute { prompt.callback.onAuthenticationSucceeded(result) }
        }

        /** No prompt is left from an earlier run. */
        @JvmStatic fun reset() { waiting = null }
    }
}
