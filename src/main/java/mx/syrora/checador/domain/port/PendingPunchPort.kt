/*
 * Local outbox contract: punches are enqueued, read back while pending, then marked synced.
 */
package mx.syrora.checador.domain.port

import mx.syrora.checador.domain.model.PunchReceipt

/** Outbox local: marcaciones pendientes de sincronizar. */
interface PendingPunchPort {
    suspend fun enqueue(punch: PendingPunch)
    suspend fun pending(): List<PendingPunch>
    /**
     * Identified by localId, not clientOperationId.
     */
    suspend fun markSynced(localId: Long, receipt: PunchReceipt)
    suspend fun count(): Int
}
