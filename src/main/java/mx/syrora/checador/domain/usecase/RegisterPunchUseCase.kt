package mx.syrora.checador.domain.usecase

import kotlin.coroutines.cancellation.CancellationException
import mx.syrora.checador.domain.model.IdentityProof
import mx.syrora.checador.domain.model.LocationReading
import mx.syrora.checador.domain.model.PunchBlocked
import mx.syrora.checador.domain.model.PunchReceipt
import mx.syrora.checador.domain.model.PunchStatus
import mx.syrora.checador.domain.model.PunchType
import mx.syrora.checador.domain.model.ScheduleVerdict
import mx.syrora.checador.domain.port.CatalogPort
import mx.syrora.checador.domain.port.DeviceKeyState
import mx.syrora.checador.domain.port.DevicePort
import mx.syrora.checador.domain.port.LocationPort
import mx.syrora.checador.domain.port.PendingPunch
import mx.syrora.checador.domain.port.PendingPunchPort
import mx.syrora.checador.domain.port.PunchApiPort
import mx.syrora.checador.domain.port.SessionPort
import mx.syrora.checador.domain.port.SyncSchedulerPort

/**
 * Orquesta el registro de checada:
 *   1. validar sesión y permiso de ubicación
 *   2. validar clave del dispositivo y ubicación (sin mock)
 *   3. resolver geocerca -> ID de obra
 *   4. bloquear según la geocerca, la política o la falta de foto fuera de obra
 *   5. enviar al backend
 *   6. si falla el envío: encolar localmente con el MISMO `operation_id`
 *
 * La decisión de negocio (geocerca/ubicación) vive aquí, sin dependencias de Android.
 */
class RegisterPunchUseCase(
    private val session: SessionPort,
    private val location: LocationPort,
    private val device: DevicePort,
    private val catalog: CatalogPort,
    private val api: PunchApiPort,
    private val pending: PendingPunchPort,
    private val sync: SyncSchedulerPort,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val monotonic: () -> Long = { System.nanoTime() },
    private val newOperationId: () -> String,
) {

    /** Resultado de un intento de checado. */
    sealed interface Outcome {
        /**
         * Also returned for punches queued offline; receipt.isOffline tells the two apart.
         */
        data class Done(val receipt: PunchReceipt) : Outcome

        /** Checada registrada con un aviso para el usuario. */
        data class Warned(val receipt: PunchReceipt, val warning: String) : Outcome
        /**
         * submit returns this only for OffsiteNeedsPhoto. preflight reports its blocks as a failed
         * Result wrapping BlockedException.
         */
        data class Blocked(val reason: PunchBlocked) : Outcome
    }

    /** Pasos del flujo de checado. */
    sealed interface Step {
        data object CheckingDevice : Step
        data object CheckingLocation : Step
        data object RequestingChallenge : Step
        data class RunningChallenge(val challengeId: String) : Step
        data object Submitting : Step
    }

    /**
     * Resultado de la validación previa (ANTES de la biometría).
     * Lleva todo lo necesario para que [submit] sea mecánico.
     *  - worksiteId != null -> obra donde se checa
     *  - offsite = true     -> fuera de todas las obras (requerirá foto de auditoría)
     */
    data class Preflight(
        val employeeId: String,
        val worksiteId: String?,
        val reading: LocationReading?,
        val imprecise: Boolean,
        val operationId: String,
        val deviceTimeMillis: Long,
        val offsite: Boolean,
        val nearestName: String?,
        /** La checada se registra pero queda a revisión de RH. */
        val willBeReviewed: Boolean = false,
        /** Nota para la pantalla: fuera de horario o distancia a la obra. */
        val reviewNote: String? = null,
        /** Distancia a la obra más cercana, si se conoce. */
        val nearestDistanceMeters: Double? = null,
    )

    /** Envuelve el motivo de bloqueo en un [Result] fallido. */
    class BlockedException(val reason: PunchBlocked) : Exception(reason.toString())

    /**
     * VALIDACIÓN PREVIA al checado: sesión, clave del dispositivo, ubicación +
     * geocerca, política. NO dispara biometría (eso va después).
     * @return [Preflight] si se puede checar; si no, el bloqueo correspondiente.
     */
    suspend fun preflight(hasLocationPermission: Boolean): Result<Preflight> {
        /**
         * The checks run in a fixed order: session, permission, device key, mock app, policy,
         * geofence. The first one that fails decides the reason shown to the user.
         */
        val employee = session.currentEmployee()
            ?: return Result.failure(BlockedException(PunchBlocked.NoSession))
        if (!hasLocationPermission) {
            return Result.failure(BlockedException(PunchBlocked.MissingLocationPermission))
        }

        // 1. Estado de la clave.
        when (device.signingKeyState()) {
            // READY is the only state that continues. Every other key state returns its own block
            // reason.
            DeviceKeyState.READY -> {}
            DeviceKeyState.PENDING_APPROVAL ->
                return Result.failure(BlockedException(PunchBlocked.DeviceNotApproved))
            DeviceKeyState.MISSING ->
                return Result.failure(BlockedException(PunchBlocked.DeviceKeyMissing))
            DeviceKeyState.INVALIDATED ->
                return Result.failure(BlockedException(PunchBlocked.DeviceKeyInvalidated))
            DeviceKeyState.NO_BIOMETRICS ->
                return Result.failure(BlockedException(PunchBlocked.NoBiometrics))
        }

        // 2. Ubicación + app de ubicación falsa apagada.
        if (location.mockLocationAppEnabled()) {
            // The mock check runs before reading the location, so no reading is taken while a
            // fake-location app is on.
            return Result.failure(BlockedException(PunchBlocked.MockLocationDetected))
        }
        /**
         * The reading is passed to GeofenceEvaluator and stored in Preflight unchanged, with no
         * accuracy filtering here.
         */
        val reading = location.currentLocation()

        // 3. Política del catálogo (offline) — sin ella no se puede decidir.
        val policy = runCatching { catalog.punchPolicy() }.getOrNull()
            ?: return Result.failure(BlockedException(PunchBlocked.NoPolicyOffline))

        // 4. Revisar si cae dentro del horario asignado (no solo la obra) y armar la nota.
        val scheduleNote: String? = when {
            // With the window not enforced there is no note, even outside hours. A non-null note
            // is the only thing that sends an Inside punch to review. The other verdicts are
            // reviewed regardless.
            !policy.enforceScheduleWindow -> null
            policy.window.verdict == ScheduleVerdict.OUTSIDE -> {
                // Without startsAt the shift hours are unknown, so the generic message is used.
                val startsAt = policy.window.startsAt
                if (startsAt != null) {
                    "Estas fuera del horario de ${policy.window.shiftName ?: "tu turno"} " +
                        "(de ${startsAt}${policy.window.endsAt?.let { " a $it" }.orEmpty()}). " +
                        "Se registra y la revisa RH."
                } else {
                    "Estas fuera de tu horario. Se registra y la revisa RH."
                }
            }
            // UNSCHEDULED means no shift is assigned today. The punch is still allowed and flagged
            // for review rather than blocked.
            policy.window.verdict == ScheduleVerdict.UNSCHEDULED ->
                "Hoy no tienes turno asignado. Se registra y la revisa RH."
            else -> null
        }

        // 5. Geocerca → veredicto + horario.
        return when (val v = GeofenceEvaluator.evaluate(
            reading, policy.worksites, policy.offsiteAllowed, policy.companyAllowsOffsite,
        )) {
            is GeofenceEvaluator.Verdict.Blocked ->
                Result.failure(BlockedException(v.reason))

            is GeofenceEvaluator.Verdict.Inside -> Result.success(
                Preflight(
                    employeeId = employee.id, worksiteId = v.worksite.id, reading = reading,
                    imprecise = false, operationId = newOperationId(),
                    deviceTimeMillis = clock(), offsite = false, nearestName = null,
                    willBeReviewed = scheduleNote != null, reviewNote = scheduleNote,
                ),
            )

            is GeofenceEvaluator.Verdict.InsideButImprecise -> Result.success(
                Preflight(
                    employeeId = employee.id, worksiteId = v.worksite.id, reading = reading,
                    imprecise = true, operationId = newOperationId(),
                    deviceTimeMillis = clock(), offsite = false, nearestName = null,
                    willBeReviewed = true, reviewNote = scheduleNote,
                ),
            )

            is GeofenceEvaluator.Verdict.InReviewRing -> Result.success(
                Preflight(
                    employeeId = employee.id, worksiteId = v.worksite.id, reading = reading,
                    imprecise = false, operationId = newOperationId(),
                    deviceTimeMillis = clock(), offsite = false, nearestName = v.worksite.name,
                    willBeReviewed = true,
                    reviewNote = scheduleNote
                        ?: "Estas a ${v.distanceMeters.toInt()} m de ${v.worksite.name}. " +
                            "Se registra y la revisa RH.",
                    nearestDistanceMeters = v.distanceMeters,
                ),
            )

            is GeofenceEvaluator.Verdict.Offsite -> Result.success(
                Preflight(
                    employeeId = employee.id, worksiteId = null, reading = reading,
                    imprecise = false, operationId = newOperationId(),
                    deviceTimeMillis = clock(), offsite = true, nearestName = v.nearest?.name,
                    // Fuera de obra = SIEMPRE revisión.
                    willBeReviewed = true, reviewNote = scheduleNote,
                    nearestDistanceMeters = v.distanceToNearestMeters,
                ),
            )
        }
    }

    /**
     * REGISTRO: envía la checada; si el envío falla, la encola con el mismo
     * `operation_id` y programa la sincronización. Fuera de obra exige foto de auditoría.
     */
    suspend fun submit(
        pre: Preflight,
        punchType: PunchType,
        proof: IdentityProof,
        auditPhotoPath: String? = null,
    ): Outcome {
        // This is checked before any network work, so an offsite punch without a photo is neither
        // sent nor queued.
        if (pre.offsite && auditPhotoPath == null) {
            return Outcome.Blocked(PunchBlocked.OffsiteNeedsPhoto)
        }

        // The id and device time come from preflight, not from now. Calling submit again with the
        // same Preflight repeats the same operation and keeps the time captured at validation.
        val operationId = pre.operationId
        val deviceTime = pre.deviceTimeMillis
        // The context is built once, before the call, so the online request and the queued row
        // carry the same deviceId.
        val context = device.deviceContext(operationId)

        // Any exception from the call but a cancellation, whether network or server, skips the
        // return and falls through to the local queue below.
        try {
            val receipt = api.registerPunch(
                clientOperationId = operationId,
                punchType = punchType,
                deviceTimeEpochMillis = deviceTime,
                device = context,
                proof = proof,
                location = pre.reading,
                worksiteId = pre.worksiteId,
                origin = "online",
                auditPhotoPath = auditPhotoPath,
            )
            // Con GPS impreciso se avisa que la checada queda a revisión.
            return if (pre.imprecise) {
                // Only imprecise GPS produces Warned here. Review caused by schedule, review ring
                // or offsite still returns Done.
                Outcome.Warned(receipt, WARNING_IMPRECISE)
            } else {
                Outcome.Done(receipt)
            }
        } catch (e: CancellationException) {
            // A cancelled caller neither queues nor reports anything.
            throw e
        } catch (_: Exception) {
            // Sin red o error del servidor: se registra localmente y se reintentará.
        }

        // The queued row reuses the preflight operationId, so if the failed call did reach the
        // server, syncing it later repeats the same operation rather than creating a new one. Only
        // one proof subtype matches, so each proof field is filled from that subtype and left null
        // otherwise. livenessPassed is false for non-Face proofs, and a null reading gives null
        // coordinates with wasMock false.
        pending.enqueue(
            PendingPunch(
                clientOperationId = operationId,
                employeeId = pre.employeeId,
                punchType = punchType,
                deviceTimeEpochMillis = deviceTime,
                monotonicCounter = monotonic(),
                verificationMethod = proof.wireMethod,
                signatureBase64 = (proof as? IdentityProof.DeviceBiometric)?.signatureBase64
                    ?: (proof as? IdentityProof.Face)?.deviceSignatureBase64,
                signedPayload = (proof as? IdentityProof.DeviceBiometric)?.signedPayload
                    ?: (proof as? IdentityProof.Face)?.deviceSignedPayload,
                supervisorId = (proof as? IdentityProof.SupervisorPin)?.supervisorId,
                embedding = (proof as? IdentityProof.Face)?.capture?.embedding,
                embeddingVersion = (proof as? IdentityProof.Face)?.capture?.embeddingVersion,
                qualityScore = (proof as? IdentityProof.Face)?.capture?.qualityScore,
                padScore = (proof as? IdentityProof.Face)?.capture?.padScore,
                challengeId = (proof as? IdentityProof.Face)?.challengeId,
                livenessPassed = (proof as? IdentityProof.Face)?.livenessPassed ?: false,
                latitude = pre.reading?.latitude,
                longitude = pre.reading?.longitude,
                accuracyMeters = pre.reading?.accuracyMeters,
                isMock = pre.reading?.isMock ?: false,
                worksiteId = pre.worksiteId,
                deviceId = context.deviceId,
                auditPhotoPath = auditPhotoPath,
            ),
        )
        // This is called only after enqueue, so the scheduled sync finds the row already stored.
        sync.scheduleSync()
        // A queued punch returns Done with PENDING_SYNC and no server ids, even when pre.imprecise
        // is true. Warned is produced only on the online path.
        return Outcome.Done(
            PunchReceipt(
                folio = null,
                punchId = null,
                serverTime = null,
                punchType = punchType,
                status = PunchStatus.PENDING_SYNC,
                worksiteName = null,
                distanceMeters = null,
                reviewReason = REASON_OFFLINE,
                isDuplicate = false,
                isOffline = true,
            ),
        )
    }

    companion object {
        /**
         * This is the receipt reason for every locally queued punch until sync confirms it.
         */
        const val REASON_OFFLINE =
            "Sin conexion: pendiente de verificacion. Se confirma al sincronizar."
        const val WARNING_IMPRECISE = "El GPS reporto poca precision. La checada queda a revision de RH."
    }
}
