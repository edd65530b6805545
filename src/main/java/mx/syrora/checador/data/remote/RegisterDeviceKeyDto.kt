package mx.syrora.checador.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire DTO con los parámetros `p_device_id`, `p_public_key` y `p_algorithm`.
 *
 * Los nombres van en snake_case por [SerialName].
 *
 * [algorithm] vale `"EC_P256"` si quien llama no lo indica.
 */
@Serializable
data class RegisterDeviceKeyDto(
    @SerialName("p_device_id") val deviceId: String,
    @SerialName("p_public_key") val publicKey: String,
    @SerialName("p_algorithm") val algorithm: String = "EC_P256",
)
