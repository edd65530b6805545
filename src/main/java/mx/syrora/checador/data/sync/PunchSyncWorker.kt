package mx.syrora.checador.data.sync

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit
import mx.syrora.checador.data.local.PendingPunchStore
import mx.syrora.checador.domain.model.FaceCapture
import mx.syrora.checador.domain.model.IdentityProof
import mx.syrora.checador.domain.model.LocationReading
import mx.syrora.checador.domain.port.DevicePort
import mx.syrora.checador.domain.port.PunchApiPort

/**
 * WorkManager worker. Drains the local pending-punch queue and
 * re-submits each punch via [PunchApiPort].
 *
 * Diseño:
 * - Se reempaqueta la prueba guardada y se reposta con el mismo
 *   clientOperationId, deviceTimeEpochMillis y payload firmado.
 * - El contexto del dispositivo se obtiene con
 *   DevicePort.deviceContext(clientOperationId).
 *
 * Reintentos: en éxito se guarda el recibo con markSynced; en fallo se
 * incrementan los intentos y se devuelve Result.retry(). Si la prueba no se
 * puede reconstruir se incrementan los intentos sin pedir reintento. Al final
 * se purgan registros con más de 30 días.
 */
@HiltWorker
class PunchSyncWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val store: PendingPunchStore,
    private val api: PunchApiPort,
    private val device: DevicePort,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val pending = store.pending()
        // An empty queue returns right away, so no purge runs on that pass.
        if (pending.isEmpty()) return Result.success()

        var stillPending = 0
        for (punch in pending) {
            // Any exception from the device lookup becomes null. A null context later blocks the
            // post for this punch, and that counts as a failure that requests a retry.
            val deviceContext = runCatching { device.deviceContext(punch.clientOperationId) }.getOrNull()

            val proof = when (punch.verificationMethod) {
                "face" -> {
                    val embedding = punch.embedding
                    if (embedding == null) {
                        // Sin embedding no se puede reconstruir la prueba facial.
                        store.bumpAttempts(punch.localId); continue
                    }
                    // Only the embedding is required. Missing version, scores or challengeId fall
                    // back to defaults so the proof can still be built.
                    IdentityProof.Face(
                        capture = FaceCapture(
                            embedding = embedding,
                            embeddingVersion = punch.embeddingVersion ?: "desconocida",
                            qualityScore = punch.qualityScore ?: 0f,
                            padScore = punch.padScore ?: 0f,
                        ),
                        challengeId = punch.challengeId ?: "",
                        livenessPassed = punch.livenessPassed,
                        deviceSignatureBase64 = punch.signatureBase64,
                        deviceSignedPayload = punch.signedPayload,
                    )
                }
                "device_biometric" -> {
                    val signature = punch.signatureBase64
                    val payload = punch.signedPayload
                    if (signature == null || payload == null) {
                        // Sin firma biométrica no se postea sin prueba.
                        store.bumpAttempts(punch.localId); continue
                    }
                    IdentityProof.DeviceBiometric(signatureBase64 = signature, signedPayload = payload)
                }
                "pin_supervisor" -> punch.supervisorId?.let { IdentityProof.SupervisorPin(it) } ?: run {
                    // Sin supervisorId no se puede reconstruir la prueba.
                    store.bumpAttempts(punch.localId); continue
                }
                else -> {
                    // An unknown verification method can never be rebuilt. Like the other rebuild
                    // failures, it bumps attempts but does not add to stillPending, so it never
                    // causes a retry on its own.
                    store.bumpAttempts(punch.localId); continue
                }
            }

            // Sin contexto de dispositivo no se postea; cuenta como fallo.
            val receipt = runCatching {
                // A null context skips the API call, giving the same null receipt as a thrown
                // error.
                deviceContext?.let {
                    api.registerPunch(
                        clientOperationId = punch.clientOperationId,
                        punchType = punch.punchType,
                        deviceTimeEpochMillis = punch.deviceTimeEpochMillis,
                        device = it,
                        proof = proof,
                        // The stored fix goes back with the punch, as it was signed.
                        location = punch.latitude?.let { lat ->
                            LocationReading(lat, punch.longitude ?: 0.0, punch.accuracyMeters ?: 0f, punch.isMock, 0L)
                        },
                        worksiteId = punch.worksiteId,
                        origin = "offline_sync",
                        auditPhotoPath = punch.auditPhotoPath,
                    )
                }
            }.getOrNull()

            if (receipt != null) {
                store.markSynced(punch.localId, receipt)
            } else {
                store.bumpAttempts(punch.localId)
                stillPending++
            }
        }

        // Purga la ventana de retención.
        runCatching { store.purgeOld(olderThanMillis = TimeUnit.DAYS.toMillis(30)) }

        // Retry hands control to the backoff set by the scheduler. Punches that were synced are
        // already marked, so the next run only sees the ones still pending.
        return if (stillPending == 0) Result.success() else Result.retry()
    }

    companion object {
        /**
         * This is the unique-work key the scheduler enqueues under.
         */
        const val WORK_NAME = "punch_sync"
    }
}
