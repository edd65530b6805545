package mx.syrora.checador.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PendingPunchDao {
    @Insert
    suspend fun insert(row: PendingPunchEntity): Long

    /**
     * Oldest first by the monotonic counter, so a change of the device clock does not reorder them.
     */
    @Query("SELECT * FROM pending_punch WHERE syncedAt IS NULL ORDER BY monotonicCounter ASC")
    suspend fun pending(): List<PendingPunchEntity>

    @Query("SELECT COUNT(*) FROM pending_punch WHERE syncedAt IS NULL")
    suspend fun pendingCount(): Int

    /**
     * Setting syncedAt removes the row from pending() and pendingCount(), and drops the embedding.
     * folio and status may be null.
     */
    @Query(
        "UPDATE pending_punch SET syncedAt = :at, serverFolio = :folio, serverStatus = :status, embedding = NULL WHERE localId = :localId"
    )
    suspend fun markSynced(localId: Long, at: Long, folio: Long?, status: String?)

    /**
     * Only the counter changes, so the row stays pending.
     */
    @Query("UPDATE pending_punch SET attempts = attempts + 1 WHERE localId = :localId")
    suspend fun bumpAttempts(localId: Long)

    /** Borra las filas ya sincronizadas antes del instante [before] (epoch ms). */
    @Query("DELETE FROM pending_punch WHERE syncedAt IS NOT NULL AND syncedAt < :before")
    suspend fun purgeSynced(before: Long)
}
