/*
 * Stores punch records in the pending_punch SQLite table and reads them back, using Room's
 * statement API on the RoomDatabase passed to the constructor. A row comes in through insert.
 * While its syncedAt is null, pending lists it and pendingCount counts it, and bumpAttempts can
 * raise its attempt counter. markSynced records the server result and takes the row out of that
 * pending set, and purgeSynced later deletes synced rows older than a cutoff. Every method runs
 * inside performSuspending, prepares a single statement and closes it in a finally block, so a
 * failing step still releases the statement.
 */
package mx.syrora.checador.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Writes pass isReadOnly = false and inTransaction = true to performSuspending, while the two
 * queries pass isReadOnly = true with no transaction.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class PendingPunchDao_Impl(
  __db: RoomDatabase,
) : PendingPunchDao {
  /**
   * The database that every method hands to performSuspending to borrow a connection; it is
   * assigned once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Reused by insert for every row; it holds the INSERT text and the binding order for the 27
   * columns.
   */
  private val __insertAdapterOfPendingPunchEntity: EntityInsertAdapter<PendingPunchEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPendingPunchEntity = object : EntityInsertAdapter<PendingPunchEntity>() {
      // The column list and the placeholder order must match the indexes in bind exactly.
      // nullif(?, 0) turns a localId of 0 into NULL so SQLite assigns a new rowid, while any
      // nonzero localId is stored as given. OR ABORT makes any constraint conflict abort the
      // statement, so the insert call throws instead of replacing or skipping the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `pending_punch` (`localId`,`clientOperationId`,`employeeId`,`punchType`,`deviceTimeEpochMillis`,`monotonicCounter`,`verificationMethod`,`signatureBase64`,`signedPayload`,`supervisorId`,`embedding`,`embeddingVersion`,`qualityScore`,`padScore`,`challengeId`,`livenessPassed`,`latitude`,`longitude`,`accuracyMeters`,`isMock`,`worksiteId`,`deviceId`,`auditPhotoPath`,`syncedAt`,`serverFolio`,`serverStatus`,`attempts`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds placeholders 1 to 27 in the column order of the INSERT. Nullable fields bind SQL
      // NULL when absent, and non-null fields are bound directly with no null check.
      protected override fun bind(statement: SQLiteStatement, entity: PendingPunchEntity) {
        // A localId of 0 reaches nullif in the SQL and becomes NULL, which asks SQLite for a fresh
        // key. For example, with rowids 1 to 5 in use, the new row usually gets 6.
        statement.bindLong(1, entity.localId)
        statement.bindText(2, entity.clientOperationId)
        statement.bindText(3, entity.employeeId)
        statement.bindText(4, entity.punchType)
        statement.bindLong(5, entity.deviceTimeEpochMillis)
        statement.bindLong(6, entity.monotonicCounter)
        statement.bindText(7, entity.verificationMethod)
        val _tmpSignatureBase64: String? = entity.signatureBase64
        if (_tmpSignatureBase64 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSignatureBase64)
        }
        val _tmpSignedPayload: String? = entity.signedPayload
        if (_tmpSignedPayload == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSignedPayload)
        }
        val _tmpSupervisorId: String? = entity.supervisorId
        if (_tmpSupervisorId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSupervisorId)
        }
        val _tmpEmbedding: ByteArray? = entity.embedding
        if (_tmpEmbedding == null) {
          statement.bindNull(11)
        } else {
          statement.bindBlob(11, _tmpEmbedding)
        }
        val _tmpEmbeddingVersion: String? = entity.embeddingVersion
        if (_tmpEmbeddingVersion == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpEmbeddingVersion)
        }
        val _tmpQualityScore: Float? = entity.qualityScore
        if (_tmpQualityScore == null) {
          statement.bindNull(13)
        } else {
          // SQLite has no single-precision type, so the Float is widened to Double here and
          // narrowed back with toFloat in pending. The round trip returns the same Float value.
          statement.bindDouble(13, _tmpQualityScore.toDouble())
        }
        val _tmpPadScore: Float? = entity.padScore
        if (_tmpPadScore == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpPadScore.toDouble())
        }
        val _tmpChallengeId: String? = entity.challengeId
        if (_tmpChallengeId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpChallengeId)
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0. pending treats any
        // nonzero value as true.
        val _tmp: Int = if (entity.livenessPassed) 1 else 0
        statement.bindLong(16, _tmp.toLong())
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(17)
        } else {
          statement.bindDouble(17, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(18)
        } else {
          statement.bindDouble(18, _tmpLongitude)
        }
        val _tmpAccuracyMeters: Float? = entity.accuracyMeters
        if (_tmpAccuracyMeters == null) {
          statement.bindNull(19)
        } else {
          statement.bindDouble(19, _tmpAccuracyMeters.toDouble())
        }
        // Same 1/0 encoding as livenessPassed, at placeholder 20.
        val _tmp_1: Int = if (entity.isMock) 1 else 0
        statement.bindLong(20, _tmp_1.toLong())
        val _tmpWorksiteId: String? = entity.worksiteId
        if (_tmpWorksiteId == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpWorksiteId)
        }
        statement.bindText(22, entity.deviceId)
        val _tmpAuditPhotoPath: String? = entity.auditPhotoPath
        if (_tmpAuditPhotoPath == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpAuditPhotoPath)
        }
        val _tmpSyncedAt: Long? = entity.syncedAt
        if (_tmpSyncedAt == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpSyncedAt)
        }
        val _tmpServerFolio: Long? = entity.serverFolio
        if (_tmpServerFolio == null) {
          statement.bindNull(25)
        } else {
          statement.bindLong(25, _tmpServerFolio)
        }
        val _tmpServerStatus: String? = entity.serverStatus
        if (_tmpServerStatus == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpServerStatus)
        }
        // attempts is an Int on the entity but is bound as a 64-bit integer. pending narrows it
        // back with toInt.
        statement.bindLong(27, entity.attempts.toLong())
      }
    }
  }

  /**
   * insertAndReturnId returns the SQLite rowid of the new row, which is the generated localId when
   * 0 was passed. The insert runs in a write transaction, and a constraint conflict propagates as
   * an exception to the caller.
   */
  public override suspend fun insert(row: PendingPunchEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPendingPunchEntity.insertAndReturnId(_connection, row)
  }

  public override suspend fun pending(): List<PendingPunchEntity> {
    // A row counts as pending only while syncedAt is null. Ordering by monotonicCounter ascending
    // returns rows in counter order, not in insertion or device-clock order. For counters 7, 3 and
    // 5 the list comes back as 3, 5, 7.
    val _sql: String = "select * from pending_punch where syncedAt is null order by monotonicCounter asc"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Each column index is looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if the table lacks one of these columns, so a schema that drifts from the entity fails
      // here rather than reading the wrong column.
      try {
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfClientOperationId: Int = getColumnIndexOrThrow(_stmt, "clientOperationId")
        val _columnIndexOfEmployeeId: Int = getColumnIndexOrThrow(_stmt, "employeeId")
        val _columnIndexOfPunchType: Int = getColumnIndexOrThrow(_stmt, "punchType")
        val _columnIndexOfDeviceTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "deviceTimeEpochMillis")
        val _columnIndexOfMonotonicCounter: Int = getColumnIndexOrThrow(_stmt, "monotonicCounter")
        val _columnIndexOfVerificationMethod: Int = getColumnIndexOrThrow(_stmt,
            "verificationMethod")
        val _columnIndexOfSignatureBase64: Int = getColumnIndexOrThrow(_stmt, "signatureBase64")
        val _columnIndexOfSignedPayload: Int = getColumnIndexOrThrow(_stmt, "signedPayload")
        val _columnIndexOfSupervisorId: Int = getColumnIndexOrThrow(_stmt, "supervisorId")
        val _columnIndexOfEmbedding: Int = getColumnIndexOrThrow(_stmt, "embedding")
        val _columnIndexOfEmbeddingVersion: Int = getColumnIndexOrThrow(_stmt, "embeddingVersion")
        val _columnIndexOfQualityScore: Int = getColumnIndexOrThrow(_stmt, "qualityScore")
        val _columnIndexOfPadScore: Int = getColumnIndexOrThrow(_stmt, "padScore")
        val _columnIndexOfChallengeId: Int = getColumnIndexOrThrow(_stmt, "challengeId")
        val _columnIndexOfLivenessPassed: Int = getColumnIndexOrThrow(_stmt, "livenessPassed")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfIsMock: Int = getColumnIndexOrThrow(_stmt, "isMock")
        val _columnIndexOfWorksiteId: Int = getColumnIndexOrThrow(_stmt, "worksiteId")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfAuditPhotoPath: Int = getColumnIndexOrThrow(_stmt, "auditPhotoPath")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfServerFolio: Int = getColumnIndexOrThrow(_stmt, "serverFolio")
        val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        // Stays empty when no unsynced rows exist, so callers get an empty list rather than null.
        val _result: MutableList<PendingPunchEntity> = mutableListOf()
        // Each step moves to the next result row and returns false after the last one, ending the
        // loop.
        while (_stmt.step()) {
          val _item: PendingPunchEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpClientOperationId: String
          _tmpClientOperationId = _stmt.getText(_columnIndexOfClientOperationId)
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpPunchType: String
          _tmpPunchType = _stmt.getText(_columnIndexOfPunchType)
          val _tmpDeviceTimeEpochMillis: Long
          _tmpDeviceTimeEpochMillis = _stmt.getLong(_columnIndexOfDeviceTimeEpochMillis)
          val _tmpMonotonicCounter: Long
          _tmpMonotonicCounter = _stmt.getLong(_columnIndexOfMonotonicCounter)
          val _tmpVerificationMethod: String
          _tmpVerificationMethod = _stmt.getText(_columnIndexOfVerificationMethod)
          val _tmpSignatureBase64: String?
          if (_stmt.isNull(_columnIndexOfSignatureBase64)) {
            _tmpSignatureBase64 = null
          } else {
            _tmpSignatureBase64 = _stmt.getText(_columnIndexOfSignatureBase64)
          }
          val _tmpSignedPayload: String?
          if (_stmt.isNull(_columnIndexOfSignedPayload)) {
            _tmpSignedPayload = null
          } else {
            _tmpSignedPayload = _stmt.getText(_columnIndexOfSignedPayload)
          }
          val _tmpSupervisorId: String?
          if (_stmt.isNull(_columnIndexOfSupervisorId)) {
            _tmpSupervisorId = null
          } else {
            _tmpSupervisorId = _stmt.getText(_columnIndexOfSupervisorId)
          }
          val _tmpEmbedding: ByteArray?
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmpEmbedding = null
          } else {
            _tmpEmbedding = _stmt.getBlob(_columnIndexOfEmbedding)
          }
          val _tmpEmbeddingVersion: String?
          if (_stmt.isNull(_columnIndexOfEmbeddingVersion)) {
            _tmpEmbeddingVersion = null
          } else {
            _tmpEmbeddingVersion = _stmt.getText(_columnIndexOfEmbeddingVersion)
          }
          val _tmpQualityScore: Float?
          if (_stmt.isNull(_columnIndexOfQualityScore)) {
            _tmpQualityScore = null
          } else {
            // Stored as a double and narrowed back to Float, mirroring the widening in bind.
            _tmpQualityScore = _stmt.getDouble(_columnIndexOfQualityScore).toFloat()
          }
          val _tmpPadScore: Float?
          if (_stmt.isNull(_columnIndexOfPadScore)) {
            _tmpPadScore = null
          } else {
            _tmpPadScore = _stmt.getDouble(_columnIndexOfPadScore).toFloat()
          }
          val _tmpChallengeId: String?
          if (_stmt.isNull(_columnIndexOfChallengeId)) {
            _tmpChallengeId = null
          } else {
            _tmpChallengeId = _stmt.getText(_columnIndexOfChallengeId)
          }
          val _tmpLivenessPassed: Boolean
          val _tmp: Int
          // Read as a 64-bit integer and compared with 0, so 1, or any other nonzero value,
          // becomes true.
          _tmp = _stmt.getLong(_columnIndexOfLivenessPassed).toInt()
          _tmpLivenessPassed = _tmp != 0
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfAccuracyMeters)) {
            _tmpAccuracyMeters = null
          } else {
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpIsMock: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsMock).toInt()
          _tmpIsMock = _tmp_1 != 0
          val _tmpWorksiteId: String?
          if (_stmt.isNull(_columnIndexOfWorksiteId)) {
            _tmpWorksiteId = null
          } else {
            _tmpWorksiteId = _stmt.getText(_columnIndexOfWorksiteId)
          }
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpAuditPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfAuditPhotoPath)) {
            _tmpAuditPhotoPath = null
          } else {
            _tmpAuditPhotoPath = _stmt.getText(_columnIndexOfAuditPhotoPath)
          }
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          val _tmpServerFolio: Long?
          if (_stmt.isNull(_columnIndexOfServerFolio)) {
            _tmpServerFolio = null
          } else {
            _tmpServerFolio = _stmt.getLong(_columnIndexOfServerFolio)
          }
          val _tmpServerStatus: String?
          if (_stmt.isNull(_columnIndexOfServerStatus)) {
            _tmpServerStatus = null
          } else {
            _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
          }
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          // The arguments are positional, so their order must follow PendingPunchEntity's
          // constructor parameters. Swapping two parameters of the same type there would compile
          // but would put values into the wrong fields.
          _item =
              PendingPunchEntity(_tmpLocalId,_tmpClientOperationId,_tmpEmployeeId,_tmpPunchType,_tmpDeviceTimeEpochMillis,_tmpMonotonicCounter,_tmpVerificationMethod,_tmpSignatureBase64,_tmpSignedPayload,_tmpSupervisorId,_tmpEmbedding,_tmpEmbeddingVersion,_tmpQualityScore,_tmpPadScore,_tmpChallengeId,_tmpLivenessPassed,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpIsMock,_tmpWorksiteId,_tmpDeviceId,_tmpAuditPhotoPath,_tmpSyncedAt,_tmpServerFolio,_tmpServerStatus,_tmpAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingCount(): Int {
    // Uses the same syncedAt is null filter as pending, so the count matches the size of the list
    // pending would return at the same moment.
    val _sql: String = "select count(*) from pending_punch where syncedAt is null"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // count(*) returns exactly one row even on an empty table, giving 0. The else branch is
        // only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // The SQLite count is 64-bit and is narrowed to Int here.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets syncedAt to at, stores the server folio and status (either may be NULL), and clears the
   * embedding blob in one update. After this the row drops out of pending and pendingCount and can
   * later be removed by purgeSynced. An unknown localId matches no row and the call returns
   * without error.
   */
  public override suspend fun markSynced(
    localId: Long,
    at: Long,
    folio: Long?,
    status: String?,
  ): Unit {
    // trimMargin strips everything up to each leading '|'. The leftover blank lines and
    // indentation are only whitespace to SQLite.
    val _sql: String = """
        |
        |        update pending_punch
        |           set syncedAt = ?, serverFolio = ?, serverStatus = ?,
        |               embedding = null
        |         where localId = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Argument indexes 1 to 4 follow the order of the ? marks in the UPDATE: syncedAt,
        // serverFolio, serverStatus, then the localId in the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        if (folio == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, folio)
        }
        _argIndex = 3
        if (status == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, status)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, localId)
        // A single step runs the UPDATE, since it returns no rows to iterate.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds 1 to attempts for the given row without reading it first, so the increment happens in a
   * single statement. A localId that matches no row changes nothing.
   */
  public override suspend fun bumpAttempts(localId: Long) {
    val _sql: String = "update pending_punch set attempts = attempts + 1 where localId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun purgeSynced(before: Long) {
    // Only synced rows are candidates, so a pending row is never purged whatever cutoff is passed.
    // The comparison is strict: with syncedAt 1000, a cutoff of 1000 keeps the row and 1001
    // deletes it. The cutoff must use the same unit that callers pass as at to markSynced.
    val _sql: String = "delete from pending_punch where syncedAt is not null and syncedAt < ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The cutoff is the only argument, bound at index 1.
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no type converters because every column maps directly to Long, String, Double, Int or
   * ByteArray, with booleans encoded inline as 1/0.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
