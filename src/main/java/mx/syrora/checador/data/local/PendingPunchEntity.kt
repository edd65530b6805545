package mx.syrora.checador.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Column names are the property names, as ChecadorDatabase_Impl creates and validates them.
 *
 * Sync-state fields default to null or 0, so a freshly built row counts as pending. Equality uses
 * clientOperationId alone, so rows differing only in localId or sync state compare equal.
 */
@Entity(tableName = "pending_punch")
data class PendingPunchEntity(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val clientOperationId: String,

    // Identidad + decisión
    val employeeId: String,
    val punchType: String,
    val deviceTimeEpochMillis: Long,
    val monotonicCounter: Long,

    // Evidencia
    val verificationMethod: String,
    val signatureBase64: String?,
    val signedPayload: String?,
    val supervisorId: String?,

    // Biometría
    val embedding: ByteArray?,
    val embeddingVersion: String?,
    val qualityScore: Float?,
    val padScore: Float?,
    val challengeId: String?,
    val livenessPassed: Boolean,

    // Ubicación
    val latitude: Double?,
    val longitude: Double?,
    val accuracyMeters: Float?,
    val isMock: Boolean,

    val worksiteId: String?,
    val deviceId: String,
    val auditPhotoPath: String? = null,

    // Estado de sync
    val syncedAt: Long? = null,
    val serverFolio: Long? = null,
    val serverStatus: String? = null,
    val attempts: Int = 0
) {
    // equals/hashCode seguros con ByteArray: identidad por operación.
    override fun equals(other: Any?): Boolean =
        this === other || (other is PendingPunchEntity && clientOperationId == other.clientOperationId)
    // Must stay consistent with equals: it hashes only clientOperationId.
    override fun hashCode(): Int = clientOperationId.hashCode()
}
