package mx.syrora.checador.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.syrora.checador.domain.model.AgreementDoc
import mx.syrora.checador.domain.model.Worksite

/** Cuerpo de la función enroll_device. */
@Serializable
data class EnrollDeviceRequest(
    val code: String,
    @SerialName("device_id") val deviceId: String,
    val model: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("app_version") val appVersion: String,
    @SerialName("public_key") val publicKeyBase64: String,
)

/** Respuesta de enroll_device: los tokens de la sesión, o el error. */
@Serializable
data class EnrollDeviceResponse(
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long? = null,
    val error: String? = null,
)

/** Fila de employees con las columnas que se piden. */
@Serializable
data class EmployeeDto(
    val id: String,
    @SerialName("employee_number") val employeeNumber: String,
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String,
    val position: String? = null,
    @SerialName("default_worksite_id") val defaultWorksiteId: String? = null,
    @SerialName("geofence_exempt") val geofenceExempt: Boolean = false,
)

/** Parámetros del RPC accept_agreement. */
@Serializable
data class AcceptAgreementDto(
    @SerialName("p_labor_agreement_id") val laborAgreementId: String,
    @SerialName("p_privacy_agreement_id") val privacyAgreementId: String,
    @SerialName("p_device_id") val deviceId: String,
    @SerialName("p_platform") val platform: String,
    @SerialName("p_app_version") val appVersion: String,
    @SerialName("p_accepted_via") val acceptedVia: String,
    @SerialName("p_health_data_flags") val healthDataFlags: Map<String, Boolean>,
)

/** Cuerpo de enroll_face. */
@Serializable
data class EnrollRequestDto(
    val captures: List<EnrollCaptureDto>,
    @SerialName("embedding_version") val embeddingVersion: String,
    @SerialName("consent_id") val consentId: String,
)

@Serializable
data class EnrollCaptureDto(
    val embedding: List<Float>,
    @SerialName("quality_score") val qualityScore: Float,
)

/** Fila de employee_devices. */
@Serializable
data class DeviceDto(
    val id: String,
    @SerialName("device_id") val deviceId: String,
    val status: String,
)

/** Sede de la política de checada. */
@Serializable
data class WorksiteDto(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    @SerialName("radius_meters") val radiusMeters: Int,
    @SerialName("review_radius_meters") val reviewRadiusMeters: Int? = null,
) {
    fun toDomain() = Worksite(id, name, latitude, longitude, radiusMeters, reviewRadiusMeters)
}

fun AgreementDocDto.toDomain() = AgreementDoc(id, version, title, body, legalReviewRequired)
