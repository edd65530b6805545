package mx.syrora.checador.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index lets only one row exist per client_operation_id, so retries of the same punch
 * cannot leave duplicate rows.
 */
@Entity(
    tableName = "pending_punches",
    indices = [Index(value = ["client_operation_id"], unique = true)]
)
/**
 * Sync-state fields default to null or 0, so a freshly built row counts as pending. Equality uses
 * clientOperationId alone, so rows differing only in localId or sync state compare equal.
 */
data class PendingPunchEntity(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    @ColumnInfo(name = "client_operation_id") val clientOperationId: String,

    // Identidad + decisión
    @ColumnInfo(name = "employee_id") val employeeId: String,
    @ColumnInfo(name = "punch_type") val punchType: String,
    @ColumnInfo(name = "device_time_epoch_millis") val deviceTimeEpochMillis: Long,
    @ColumnInfo(name = "monotonic_counter") val monotonicCounter: Long,

    // Evidencia
    @ColumnInfo(name = "verification_method") val verificationMethod: String,
    @ColumnInfo(name = "signature_base64") val signatureBase64: String?,
    @ColumnInfo(name = "signed_payload") val signedPayload: String?,
    @ColumnInfo(name = "supervisor_id") val supervisorId: String?,

    // Biometría
    val embedding: ByteArray?,
    @ColumnInfo(name = "embedding_version") val embeddingVersion: String?,
    @ColumnInfo(name = "quality_score") val qualityScore: Float?,
    @ColumnInfo(name = "pad_score") val padScore: Float?,
    @ColumnInfo(name = "challenge_id") val challengeId: String?,
    @ColumnInfo(name = "liveness_passed") val livenessPassed: Boolean,

    // Ubicación
    val latitude: Double?,
    val longitude: Double?,
    @ColumnInfo(name = "accuracy_meters") val accuracyMeters: Float?,
    @ColumnInfo(name = "is_mock") val isMock: Boolean,

    @ColumnInfo(name = "worksite_id") val worksiteId: String?,
    @ColumnInfo(name = "device_id") val deviceId: String,
    @ColumnInfo(name = "audit_photo_path") val auditPhotoPath: String? = null,

    // Estado de sync
    @ColumnInfo(name = "synced_at") val syncedAt: Long? = null,
    @ColumnInfo(name = "server_folio") val serverFolio: Long? = null,
    @ColumnInfo(name = "server_status") val serverStatus: String? = null,
    val attempts: Int = 0
) {
    // equals/hashCode seguros con ByteArray: identidad por operación.
    override fun equals(other: Any?): Boolean =
        this === other || (other is PendingPunchEntity && clientOperationId == other.clientOperationId)
    // Must stay consistent with equals: it hashes only clientOperationId.
    override fun hashCode(): Int = clientOperationId.hashCode()
}
