/*
 * Queues punch records in an encrypted Room database and converts them to and from the domain
 * PendingPunch type. The database is opened once, at construction, with a passphrase from the key
 * provider, and every method goes through its pendingPunches DAO. enqueue turns a domain punch
 * into a row, pending maps rows back, and markSynced stamps a row with the server's receipt.
 * bumpAttempts and purgeOld are extra maintenance calls beyond the port.
 */
package mx.syrora.checador.data.local

import android.content.Context
import androidx.room.Room
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import mx.syrora.checador.domain.model.PunchReceipt
import mx.syrora.checador.domain.model.PunchType
import mx.syrora.checador.domain.port.PendingPunch
import mx.syrora.checador.domain.port.PendingPunchPort
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Cola pending_punches sobre Room+SQLCipher. Implementa el puerto del dominio.
 */
@Singleton
class PendingPunchStore @Inject constructor(
    @ApplicationContext context: Context,
    keys: DatabaseKeyProvider,
) : PendingPunchPort {

    /**
     * Built once in init and shared by every method.
     */
    private val db: ChecadorDatabase
    /**
     * One converter reused in both directions, turning the embedding float array into bytes and
     * back.
     */
    private val converters = FloatArrayConverters()

    init {
        // The native SQLCipher library is loaded before the builder is given the SQLCipher open
        // helper factory.
        System.loadLibrary("sqlcipher")
        // The passphrase is read once here, so a later change from the key provider has no effect
        // until a new store is built.
        db = Room.databaseBuilder(context, ChecadorDatabase::class.java, "checador.db")
            .openHelperFactory(SupportOpenHelperFactory(keys.passphrase()))
            .build()
    }

    override suspend fun enqueue(punch: PendingPunch) {
        // localId defaults to 0 so Room autogenerates it, and sync fields keep their defaults, so
        // the new row starts as pending.
        db.pendingPunches().insert(
            PendingPunchEntity(
                clientOperationId = punch.clientOperationId,
                employeeId = punch.employeeId,
                punchType = punch.punchType.wire,
                deviceTimeEpochMillis = punch.deviceTimeEpochMillis,
                monotonicCounter = punch.monotonicCounter,
                verificationMethod = punch.verificationMethod,
                signatureBase64 = punch.signatureBase64,
                signedPayload = punch.signedPayload,
                supervisorId = punch.supervisorId,
                embedding = converters.toBytes(punch.embedding),
                embeddingVersion = punch.embeddingVersion,
                qualityScore = punch.qualityScore,
                padScore = punch.padScore,
                challengeId = punch.challengeId,
                livenessPassed = punch.livenessPassed,
                latitude = punch.latitude,
                longitude = punch.longitude,
                accuracyMeters = punch.accuracyMeters,
                isMock = punch.isMock,
                worksiteId = punch.worksiteId,
                deviceId = punch.deviceId,
                auditPhotoPath = punch.auditPhotoPath,
            )
        )
    }

    /**
     * Which rows count as pending is decided by the DAO query; punchType strings are parsed back
     * through PunchType.from.
     */
    override suspend fun pending(): List<PendingPunch> =
        db.pendingPunches().pending().map { e ->
            PendingPunch(
                localId = e.localId,
                clientOperationId = e.clientOperationId,
                employeeId = e.employeeId,
                punchType = PunchType.from(e.punchType),
                deviceTimeEpochMillis = e.deviceTimeEpochMillis,
                monotonicCounter = e.monotonicCounter,
                verificationMethod = e.verificationMethod,
                signatureBase64 = e.signatureBase64,
                signedPayload = e.signedPayload,
                supervisorId = e.supervisorId,
                embedding = converters.toFloats(e.embedding),
                embeddingVersion = e.embeddingVersion,
                qualityScore = e.qualityScore,
                padScore = e.padScore,
                challengeId = e.challengeId,
                livenessPassed = e.livenessPassed,
                latitude = e.latitude,
                longitude = e.longitude,
                accuracyMeters = e.accuracyMeters,
                isMock = e.isMock,
                worksiteId = e.worksiteId,
                deviceId = e.deviceId,
                auditPhotoPath = e.auditPhotoPath,
            )
        }

    override suspend fun markSynced(localId: Long, receipt: PunchReceipt) {
        // The sync time comes from the device clock at marking; the receipt status is stored as
        // its wire string.
        db.pendingPunches().markSynced(
            localId = localId,
            at = System.currentTimeMillis(),
            folio = receipt.folio,
            status = receipt.status.wire,
        )
    }

    /**
     * Counts through pendingCount, not over every row in the table.
     */
    override suspend fun count(): Int = db.pendingPunches().pendingCount()

    suspend fun bumpAttempts(localId: Long) {
        // Increments the attempts column of the given row.
        db.pendingPunches().bumpAttempts(localId)
    }

    suspend fun purgeOld(olderThanMillis: Long) {
        // The cutoff is now minus the age, so an age of 86,400,000 ms gives a cutoff one day
        // before now.
        db.pendingPunches().purgeSynced(System.currentTimeMillis() - olderThanMillis)
    }
}
