/*
 * Carries device identity and Base64 public key from enrollment preparation.
 */
package mx.syrora.checador.domain.port

data class EnrollmentPayload(
    val deviceId: String,
    val model: String,
    val osVersion: String,
    val appVersion: String,
    val publicKeyBase64: String,
)
