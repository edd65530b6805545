/*
 * Serializable consent payload whose employee id and consent text version fields encode under
 * snake_case JSON keys.
 */
package mx.syrora.checador.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsentInsertDto(
    @SerialName("employee_id") val employeeId: String,
    @SerialName("consent_text_version") val consentTextVersion: String
)
