package mx.syrora.checador.domain.model

/** Per-device identity + attestation. */
data class DeviceContext(
    val deviceId: String,
    val model: String,
    val osVersion: String,
    val appVersion: String,
    val integrityToken: String?,
    val integrityLevel: IntegrityLevel,
)
