package mx.syrora.checador.data.local

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Llave de firma EC (secp256r1) del dispositivo en el Android Keystore.
 *
 *  - Solo sale el **público**, codificado Base64(DER-SubjectPublicKeyInfo). El
 *    privado permanece adentro del keystore.
 */
@Singleton
class DeviceSigningKey @Inject constructor() {

    /**
     * Crea la llave si no existe. Con [requireBiometric] la llave exige
     * autenticación biométrica fuerte para usarse y se invalida al enrolar
     * nueva biometría.
     */
    fun ensureKey(requireBiometric: Boolean = true): Result<Unit> = runCatching {
        // The keystore must be loaded before any alias lookup.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // An existing key is kept unchanged. A later call with requireBiometric = false does not
        // relax its authentication rules.
        if (ks.containsAlias(ALIAS)) return@runCatching

        val builder = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256)

        if (requireBiometric) {
            builder.setUserAuthenticationRequired(true)
            // On API 30 and above, a timeout of 0 requires a fresh strong biometric for every use.
            // On older versions, a validity of -1 gives the same per-use rule.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setUserAuthenticationParameters(
                    0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG,
                )
            } else {
                @Suppress("DEPRECATION")
                builder.setUserAuthenticationValidityDurationSeconds(-1)
            }
            // Enrolling new biometrics invalidates the key. ensureKey does not replace it while
            // the alias exists, so delete() must run first.
            builder.setInvalidatedByBiometricEnrollment(true)
        }

        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE).apply {
            initialize(builder.build())
            generateKeyPair()
        }
    }

    /** ¿Existe ya la llave? */
    fun exists(): Boolean = runCatching {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        ks.containsAlias(ALIAS)
    }.getOrDefault(false)

    /**
     * Llave pública en Base64(DER-SubjectPublicKeyInfo). Null si aún no existe
     * o si no se puede leer.
     */
    fun publicKeyBase64(): String? = runCatching {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // This return leaves publicKeyBase64 itself with null when there is no certificate for the
        // alias.
        val cert = ks.getCertificate(ALIAS) ?: return null
        Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
    }.getOrNull()

    /** Inicializa un Signature con la llave privada del dispositivo para firmar. */
    fun signatureForAuth(): Result<Signature> = runCatching {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // A per-use biometric key still initializes here, but signing succeeds only after this
        // Signature has been authenticated through a biometric prompt.
        val key = (ks.getKey(ALIAS, null) as? PrivateKey)
            ?: error("No hay llave de dispositivo")
        Signature.getInstance(SIGNATURE_ALGORITHM).apply { initSign(key) }
    }

    /**
     * Payload **ordenado y canónico** que se firma, con campos separados por "|".
     * Determinista: los mismos (clientOperationId, deviceId, punchType, epoch, lat,
     * lon, accuracy, isMock) siempre dan la misma cadena. La ubicación nula es ""
     * (rastro sin GPS, no un 0,0).
     */
    fun payload(
        clientOperationId: String,
        deviceId: String,
        punchTypeWire: String,
        deviceTimeEpochMillis: Long,
        latitude: Double?,
        longitude: Double?,
        accuracyMeters: Float?,
        isMock: Boolean,
    ): String = listOf(
        "checada.v2",
        clientOperationId,
        deviceId,
        punchTypeWire,
        deviceTimeEpochMillis.toString(),
        latitude?.let { String.format(Locale.US, "%.6f", it) } ?: "",
        longitude?.let { String.format(Locale.US, "%.6f", it) } ?: "",
        accuracyMeters?.let { String.format(Locale.US, "%.1f", it) } ?: "",
        if (isMock) "1" else "0",
    ).joinToString("|")

    /** Borra la llave del keystore. */
    fun delete(): Result<Unit> = runCatching {
        // The next ensureKey() creates a new key pair, so the published public key changes.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        ks.deleteEntry(ALIAS)
    }

    companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val ALIAS = "checador_device_key_ec"
        const val CURVE = "secp256r1"
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    }
}
