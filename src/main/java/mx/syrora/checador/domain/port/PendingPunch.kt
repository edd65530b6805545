package mx.syrora.checador.domain.port

import mx.syrora.checador.domain.model.PunchType

/**
 * Una marcación registrada localmente que aún no se ha sincronizado con el backend.
 */
data class PendingPunch(
    val localId: Long = 0,
    val clientOperationId: String,
    val employeeId: String,
    val punchType: PunchType,
    val deviceTimeEpochMillis: Long,
    val monotonicCounter: Long,
    // Prueba de identidad
    val verificationMethod: String,
    val signatureBase64: String?,
    val signedPayload: String?,
    val supervisorId: String?,
    val embedding: FloatArray?,
    val embeddingVersion: String?,
    val qualityScore: Float?,
    val padScore: Float?,
    val challengeId: String?,
    val livenessPassed: Boolean,
    // Contexto de ubicación
    val latitude: Double?,
    val longitude: Double?,
    val accuracyMeters: Float?,
    val isMock: Boolean,
    val worksiteId: String?,
    val deviceId: String,
    /** Ruta en el almacenamiento de la foto de auditoría subida con este intento, si se tomó una. */
    val auditPhotoPath: String? = null,
) {
    /**
     * Equality and hash use only clientOperationId, so two punches with the same operation id
     * count as equal in sets and maps even when their other fields differ. The embedding
     * FloatArray, which a generated equals would compare by reference, plays no part.
     */
    override fun equals(other: Any?): Boolean = this === other || (other is PendingPunch && clientOperationId == other.clientOperationId)
    /**
     * Must stay keyed on the same field as equals.
     */
    override fun hashCode(): Int = clientOperationId.hashCode()
}
