package mx.syrora.checador.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire DTO con los parámetros `p_device_id`, `p_public_key` y `p_algorithm`.
 *
 * Usa SerialName de forma EXPLÍCITA en snake_case.
 *
 * Defaults de [algorithm]:
 *  - `"EC_P256"` por defecto.
 *  - Si el caller no lo especifica, USAR el default.
 */
@Serializable
data class RegisterDeviceKeyDto(
    @SerialName("p_device_id") val deviceId: String,
    @SerialName("p_public_key") val publicKey: String,
    @SerialName("p_algorithm") val algorithm: String = "EC_P256",
)
