/*
 * Produces a signed identity proof for a punch (clock-in or clock-out) by unlocking a device
 * signing key with a strong biometric prompt. signPunch first builds the payload and prepares a
 * Signature from DeviceSigningKey. It then checks availability() and stops with a Failed result
 * whose text comes from explain(). Only after those checks does it suspend on BiometricPrompt, and
 * the prompt callbacks resume the coroutine with exactly one Outcome. Any error that traces back
 * to a permanently invalidated key deletes that key and returns KeyInvalidated.
 */
package mx.syrora.checador.data.biometric

import android.content.Context
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.KeyStoreException
import java.security.Signature
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import mx.syrora.checador.data.device.DeviceIdProvider
import mx.syrora.checador.data.local.DeviceSigningKey
import mx.syrora.checador.domain.model.IdentityProof

/**
 * Firma una checada con la llave de Keystore y la biometría del dispositivo (IdentityProof.DeviceBiometric).
 *
 * Si el teléfono no tiene biometría disponible, la checada no se firma: el resultado es Failed con
 * la explicación de [explain], porque una firma sin verificar a la persona no prueba quién checa.
 *
 * Cuando SÍ hay biometría, el prompt usa BIOMETRIC_STRONG (huella/cara).
 */
@Singleton
class BiometricGate @Inject constructor(
    @ApplicationContext private val context: Context,
    private val keys: DeviceSigningKey,
    private val ids: DeviceIdProvider,
) {

    /** Disponibilidad biométrica del equipo. */
    enum class Availability {
        /** Listo: hay biometría usable y enrolada. Se firma con CryptoObject en el prompt. */
        AVAILABLE,
        /** El hardware NO existe. */
        NO_HARDWARE,
        /** Hay hardware pero momentáneamente no disponible. */
        HARDWARE_UNAVAILABLE,
        /** Hay hardware pero NO hay huella/rostro enrolado. */
        NONE_ENROLLED,
        /** Requiere actualización de seguridad. */
        SECURITY_UPDATE_REQUIRED,
        /**
         * UNSUPPORTED comes from BIOMETRIC_ERROR_UNSUPPORTED, while UNKNOWN absorbs every status
         * code not mapped in availability().
         */
        UNSUPPORTED,
        UNKNOWN,
    }

    /**
     * Queries the system anew on each call and only for BIOMETRIC_STRONG. Weaker biometrics or a
     * device credential therefore never count as AVAILABLE.
     */
    fun availability(): Availability {
        val status = BiometricManager.from(context).canAuthenticate(Authenticators.BIOMETRIC_STRONG)
        return when (status) {
            BiometricManager.BIOMETRIC_SUCCESS -> Availability.AVAILABLE
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> Availability.NO_HARDWARE
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> Availability.HARDWARE_UNAVAILABLE
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Availability.NONE_ENROLLED
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> Availability.SECURITY_UPDATE_REQUIRED
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> Availability.UNSUPPORTED
            else -> Availability.UNKNOWN
        }
    }

    /** Mensaje claro para el worker sobre el estado de la biometría. */
    fun explain(a: Availability): String = when (a) {
        // The when has no else branch, so adding an Availability constant fails to compile until
        // it gets a message here. UNSUPPORTED and UNKNOWN share one text.
        Availability.AVAILABLE -> "Listo"
        Availability.NO_HARDWARE ->
            "Este telefono no tiene lector de huella ni desbloqueo facial. Vas a tener que checar con NIP validado por tu supervisor."
        Availability.NONE_ENROLLED ->
            "No tienes huella ni cara registradas en el telefono. Registralas en los ajustes del equipo y vuelve a intentar."
        Availability.HARDWARE_UNAVAILABLE ->
            "El lector esta ocupado o no responde. Intenta en un momento."
        Availability.SECURITY_UPDATE_REQUIRED ->
            "El telefono necesita una actualizacion de seguridad para poder usar la biometria de forma confiable."
        Availability.UNSUPPORTED, Availability.UNKNOWN ->
            "La biometria de este equipo no se puede usar para firmar."
    }

    /**
     * Failed codes set by this class are: -1 when signature preparation fails, -4 when biometrics
     * are unavailable, -2 when the prompt returns no signature, and -3 when signing throws. Any
     * other code is passed through from BiometricPrompt's onAuthenticationError.
     */
    sealed interface Outcome {
        data class Signed(val proof: IdentityProof.DeviceBiometric) : Outcome
        data class Failed(val code: Int, val message: String) : Outcome
        /** La llave de firma quedó invalidada permanentemente y se borró. */
        data object KeyInvalidated : Outcome
        data object Cancelled : Outcome
    }

    /**
     * Muestra el prompt biométrico (si hay), firma payload, devuelve la prueba de identidad.
     */
    suspend fun signPunch(
        activity: FragmentActivity,
        clientOperationId: String,
        punchTypeWire: String,
        deviceTimeEpochMillis: Long,
        latitude: Double?,
        longitude: Double?,
        accuracyMeters: Float?,
        isMock: Boolean,
    ): Outcome {
        // The payload is built once, before any prompt. The same string is signed and also stored
        // as signedPayload in the proof, and the deviceId is read at this moment.
        val payload = keys.payload(
            clientOperationId = clientOperationId,
            deviceId = ids.deviceId(),
            punchTypeWire = punchTypeWire,
            deviceTimeEpochMillis = deviceTimeEpochMillis,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            isMock = isMock,
        )

        val sig: Signature
        try {
            // getOrThrow turns a failed Result into an exception so that one catch handles both
            // cases. An invalidated key is deleted before returning.
            sig = keys.signatureForAuth().getOrThrow()
        } catch (e: Exception) {
            return if (isKeyInvalidated(e)) { keys.delete(); Outcome.KeyInvalidated }
            else Outcome.Failed(-1, e.message ?: "No se pudo preparar la firma")
        }
        // Sin biometría disponible no se firma: se explica qué falta.
        val available = availability()
        // This check runs after signature preparation, so an invalidated key is still detected and
        // deleted even on a phone whose biometrics are unusable.
        if (available != Availability.AVAILABLE) {
            return Outcome.Failed(-4, explain(available))
        }

        // Suspends until one of the callbacks below resumes the coroutine. Callbacks run on the
        // main executor.
        return suspendCancellableCoroutine { cont ->
            val executor = ContextCompat.getMainExecutor(context)
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Guards against resuming a continuation that has already completed or been
                    // cancelled.
                    if (cont.isCompleted) return
                    val authedSig = result.cryptoObject?.signature
                    if (authedSig == null) {
                        cont.resume(Outcome.Failed(-2, "El sistema no devolvio la firma"))
                        return
                    }
                    try {
                        // The payload is encoded as UTF-8 bytes and signed with the Signature
                        // returned by the prompt. NO_WRAP keeps the Base64 text on a single line
                        // with no newline characters.
                        authedSig.update(payload.toByteArray(Charsets.UTF_8))
                        val raw = authedSig.sign()
                        val b64 = Base64.encodeToString(raw, Base64.NO_WRAP)
                        cont.resume(Outcome.Signed(IdentityProof.DeviceBiometric(signatureBase64 = b64, signedPayload = payload)))
                    } catch (e: Exception) {
                        // Key invalidation can also surface at sign() time, and it gets the same
                        // delete-and-report handling.
                        if (isKeyInvalidated(e)) { keys.delete(); cont.resume(Outcome.KeyInvalidated) }
                        else cont.resume(Outcome.Failed(-3, e.message ?: "Fallo al firmar"))
                    }
                }

                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    if (cont.isCompleted) return
                    // Only the user-cancel, system-cancel and negative-button codes become
                    // Cancelled. Every other error, such as a lockout code, becomes Failed with
                    // the system's code and message.
                    when (code) {
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> cont.resume(Outcome.Cancelled)
                        else -> cont.resume(Outcome.Failed(code, msg.toString()))
                    }
                }

                override fun onAuthenticationFailed() {
                    // intento fallido pero el prompt sigue; no resolver todavía
                }
            }

            // The prompt is tied to the calling activity, while the executor comes from the
            // application context.
            val prompt = BiometricPrompt(activity, executor, callback)

            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Confirma que eres tu")
                .setSubtitle(if (punchTypeWire == "in") "Registrar ENTRADA" else "Registrar SALIDA")
                .setDescription("Se firma la checada con la llave de este telefono. No se guarda tu huella ni tu rostro.")
                .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText("Cancelar")
                .setConfirmationRequired(false)
                .build()
            // Wrapping sig in a CryptoObject is what makes result.cryptoObject.signature available
            // in onAuthenticationSucceeded.
            prompt.authenticate(info, BiometricPrompt.CryptoObject(sig))

            // Cancelling the coroutine dismisses the prompt. Any callback that arrives afterwards
            // returns early through the isCompleted guards.
            cont.invokeOnCancellation { prompt.cancelAuthentication() }
        }
    }

    /**
     * Walks at most five links of the cause chain, starting with e itself. For example, an
     * exception wrapping a KeyPermanentlyInvalidatedException two causes deep returns true. A
     * KeyStoreException counts only if its message contains "permanently invalidated", ignoring
     * case. A null input returns false.
     */
    private fun isKeyInvalidated(e: Throwable?): Boolean {
        var cur: Throwable? = e
        var depth = 0
        while (cur != null && depth < 5) {
            if (cur is KeyPermanentlyInvalidatedException) return true
            if (cur is KeyStoreException && cur.message?.contains("permanently invalidated", ignoreCase = true) == true) return true
            cur = cur.cause
            depth++
        }
        return false
    }
}
