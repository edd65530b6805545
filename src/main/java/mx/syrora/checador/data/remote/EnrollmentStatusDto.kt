/*
 * Models a serializable enrollment record; @SerialName maps the JSON keys employee_id and
 * embedding_version onto camelCase properties.
 */
package mx.syrora.checador.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentStatusDto(
    val id: String,
    @SerialName("employee_id") val employeeId: String,
    @SerialName("embedding_version") val embeddingVersion: String,
    val active: Boolean,
)
