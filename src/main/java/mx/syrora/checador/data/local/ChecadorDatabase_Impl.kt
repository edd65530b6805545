/*
 * Creates, validates and tracks the single pending_punch table and hands out the concrete DAO. On
 * open, the delegate either creates the table and records the identity hash, or compares the live
 * table with the expected column list and rejects the database on any difference. The invalidation
 * tracker, the clear routine and the converter map all name this one table and DAO, so any new
 * column or entity must be added consistently in each place.
 */
package mx.syrora.checador.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import java.util.LinkedHashMap
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "RedundantVisibilityModifier")
public class ChecadorDatabase_Impl : ChecadorDatabase() {
  /**
   * Built on the first pendingPunches() call and reused afterwards; it receives this database so
   * its queries run on these connections.
   */
  private val _pendingPunchDao: Lazy<PendingPunchDao> = lazy {
    PendingPunchDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 must match the @Database version, and the first hash must equal the one written
    // into room_master_table below; Room refuses to open a file whose stored hash differs.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "e05f339ee9fb4501af180679eb902f2e", "c56724e9531eb2d27f28216cd4b9de7d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column names, types and NOT NULL flags must match the map in onValidateSchema exactly;
        // nullable columns such as signatureBase64 or syncedAt are the ones without NOT NULL, and
        // AUTOINCREMENT keeps deleted localIds from being reused.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_punch` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `clientOperationId` TEXT NOT NULL, `employeeId` TEXT NOT NULL, `punchType` TEXT NOT NULL, `deviceTimeEpochMillis` INTEGER NOT NULL, `monotonicCounter` INTEGER NOT NULL, `verificationMethod` TEXT NOT NULL, `signatureBase64` TEXT, `signedPayload` TEXT, `supervisorId` TEXT, `embedding` BLOB, `embeddingVersion` TEXT, `qualityScore` REAL, `padScore` REAL, `challengeId` TEXT, `livenessPassed` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `accuracyMeters` REAL, `isMock` INTEGER NOT NULL, `worksiteId` TEXT, `deviceId` TEXT NOT NULL, `auditPhotoPath` TEXT, `syncedAt` INTEGER, `serverFolio` INTEGER, `serverStatus` TEXT, `attempts` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 is the fixed row holding the identity hash; INSERT OR REPLACE keeps exactly one
        // such row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e05f339ee9fb4501af180679eb902f2e')")
      }

      // Only pending_punch is dropped; room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `pending_punch`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up change tracking on every open, so that queries observing pending_punch are
      // notified of writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before migrating; this schema declares no FTS
      // tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // A LinkedHashMap keeps declaration order, which is the order the columns show in a
        // mismatch message.
        val _columnsPendingPunch: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Arguments are name, SQL type, not-null, primary-key position, default and origin:
        // localId is INTEGER, not null, key position 1, while every other column has position 0.
        _columnsPendingPunch.put("localId", TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("clientOperationId", TableInfo.Column("clientOperationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("employeeId", TableInfo.Column("employeeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("punchType", TableInfo.Column("punchType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("deviceTimeEpochMillis", TableInfo.Column("deviceTimeEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("monotonicCounter", TableInfo.Column("monotonicCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("verificationMethod", TableInfo.Column("verificationMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // A false flag marks a nullable column; declaring a column NOT NULL here but not in CREATE
        // TABLE, or the reverse, fails validation.
        _columnsPendingPunch.put("signatureBase64", TableInfo.Column("signatureBase64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("signedPayload", TableInfo.Column("signedPayload", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("supervisorId", TableInfo.Column("supervisorId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("embedding", TableInfo.Column("embedding", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("embeddingVersion", TableInfo.Column("embeddingVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("qualityScore", TableInfo.Column("qualityScore", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("padScore", TableInfo.Column("padScore", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("challengeId", TableInfo.Column("challengeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("livenessPassed", TableInfo.Column("livenessPassed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("accuracyMeters", TableInfo.Column("accuracyMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("isMock", TableInfo.Column("isMock", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("worksiteId", TableInfo.Column("worksiteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("auditPhotoPath", TableInfo.Column("auditPhotoPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("serverFolio", TableInfo.Column("serverFolio", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("serverStatus", TableInfo.Column("serverStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPunch.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected table declares no foreign keys and no indices.
        val _foreignKeysPendingPunch: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingPunch: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingPunch: TableInfo = TableInfo("pending_punch", _columnsPendingPunch, _foreignKeysPendingPunch, _indicesPendingPunch)
        // Reads the real columns, keys and indices of pending_punch through this connection.
        val _existingPendingPunch: TableInfo = read(connection, "pending_punch")
        // Any difference in name, type, nullability or key position ends up here.
        if (!_infoPendingPunch.equals(_existingPendingPunch)) {
          // A false result stops the open, and the message shows the expected description followed
          // by the one found.
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_punch(mx.syrora.checador.data.local.PendingPunchEntity).
              | Expected:
              |""".trimMargin() + _infoPendingPunch + """
              |
              | Found:
              |""".trimMargin() + _existingPendingPunch)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No FTS shadow tables or views are declared, so pending_punch is the only table observed.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "pending_punch")
  }

  public override fun clearAllTables() {
    // false means there are no foreign-key constraints to switch off while every row of
    // pending_punch is deleted.
    super.performClear(false, "pending_punch")
  }

  /**
   * Lets Room check, when the database is built, that each converter this DAO needs has been
   * supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PendingPunchDao::class, PendingPunchDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migrations are declared, so moving past version 1 needs a Migration registered on
   * the Room builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily built DAO.
   */
  public override fun pendingPunches(): PendingPunchDao = _pendingPunchDao.value
}
