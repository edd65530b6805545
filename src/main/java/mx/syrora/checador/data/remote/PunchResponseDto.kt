/*
 * Defines a JSON response shape that kotlinx.serialization decodes into one flat data class whose
 * fields are all optional.
 */
package mx.syrora.checador.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to null, or to false for
 * duplicate; SerialName maps snake_case keys such as distance_m onto these properties.
 */
@Serializable
data class PunchResponseDto(
    val folio: Long? = null,
    @SerialName("punch_id") val punchId: String? = null,
    @SerialName("server_time") val serverTime: String? = null,
    @SerialName("punch_type") val punchType: String? = null,
    val status: String? = null,
    val worksite: String? = null,
    val nearest: String? = null,
    @SerialName("work_mode") val workMode: String? = null,
    @SerialName("distance_m") val distanceMeters: Double? = null,
    @SerialName("review_reason") val reviewReason: String? = null,
    @SerialName("face_reason") val faceReason: String? = null,
    @SerialName("signature_reason") val signatureReason: String? = null,
    val duplicate: Boolean = false,
    val error: String? = null,
)
