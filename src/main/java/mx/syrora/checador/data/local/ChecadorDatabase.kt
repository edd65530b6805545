/*
 * Declares the Room database at version 1, holding only PendingPunchEntity rows, which are reached
 * through pendingPunches().
 */
package mx.syrora.checador.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [PendingPunchEntity::class],
    version = 1,
)
abstract class ChecadorDatabase : RoomDatabase() {
    abstract fun pendingPunches(): PendingPunchDao
}
