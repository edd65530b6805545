/*
 * Defines the JSON body for a punch request, carrying the punch type, device time and device ID,
 * plus optional face-verification, location, integrity, signature and audit data. Each @SerialName
 * maps a camelCase property to its snake_case JSON key. Properties without one, such as embedding,
 * latitude and origin, keep their own names as keys.
 */
package mx.syrora.checador.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the first four fields are required. The rest default to null, false, "face", "amber" or
 * "online". Whether those default values are written to the JSON depends on the encodeDefaults
 * setting of the Json instance used to serialize this class.
 */
@Serializable
internal data class PunchRequestDto(
    @SerialName("client_operation_id") val clientOperationId: String,
    @SerialName("punch_type") val punchType: String,
    @SerialName("device_time") val deviceTime: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("verification_method") val verificationMethod: String = "face",
    @SerialName("challenge_id") val challengeId: String? = null,
    val embedding: List<Float>? = null,
    @SerialName("embedding_version") val embeddingVersion: String? = null,
    @SerialName("pad_score") val padScore: Float? = null,
    @SerialName("liveness_passed") val livenessPassed: Boolean? = null,
    @SerialName("worksite_id") val worksiteId: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerialName("gps_accuracy_meters") val gpsAccuracyMeters: Float? = null,
    @SerialName("mock_location") val mockLocation: Boolean = false,
    @SerialName("integrity_token") val integrityToken: String? = null,
    @SerialName("integrity_level") val integrityLevel: String = "amber",
    val origin: String = "online",
    val signature: String? = null,
    @SerialName("signed_payload") val signedPayload: String? = null,
    @SerialName("supervisor_id") val supervisorId: String? = null,
    @SerialName("audit_photo_path") val auditPhotoPath: String? = null,
)
