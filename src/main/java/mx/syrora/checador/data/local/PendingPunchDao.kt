package mx.syrora.checador.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PendingPunchDao {
    @Insert
    suspend fun insert(row: PendingPunchEntity): Long

    /**
     * Oldest first by localId, so pending punches come back in insert order.
     */
    @Query("SELECT * FROM pending_punch WHERE syncedAt IS NULL ORDER BY localId ASC")
    suspend fun pending(): List<PendingPunchEntity>

    @Query("SELECT COUNT(*) FROM pending_punch WHERE syncedAt IS NULL")
    suspend fun pendingCount(): Int

    @Query(
        "UPDATE pending_punch SET syncedAt = :at, serverFolio = :folio, serverStatus = :status WHERE localId = :localId"
    )
    /**
     * Setting syncedAt removes the row from pending() and pendingCount(). folio may be null.
     */
    suspend fun markSynced(localId: Long, at: Long, folio: Long?, status: String)

    /**
     * Only the counter changes, so the row stays pending.
     */
    @Query("UPDATE pending_punch SET attempts = attempts + 1 WHERE localId = :localId")
    suspend fun bumpAttempts(localId: Long)

    /** Borra las filas ya sincronizadas antes del instante [before] (epoch ms). */
    @Query("DELETE FROM pending_punch WHERE syncedAt IS NOT NULL AND syncedAt < :before")
    suspend fun purgeSynced(before: Long)
}
