package mx.syrora.checador.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire DTO de la respuesta al registrar la llave del dispositivo. Todos los
 * campos son opcionales.
 */
@Serializable
data class RegisterDeviceKeyResultDto(
    @SerialName("device_id") val deviceId: String? = null,
    val status: String? = null,
    val message: String? = null,
)
