/*
 * Drives one punch from preflight to submission and publishes every step as UI state. start runs
 * the preflight and publishes a SignRequest. The screen signs it and calls onSigned, which routes
 * to a face liveness scan, an off-site context photo, or straight to submit. In the face branch,
 * analyzer frames go through onFaceFrame into a LivenessStateMachine. On Passed, captureAndSubmit
 * takes a still, extracts the face and submits a Face proof that also carries the device
 * signature. Private fields such as preflight, deviceProof and pendingPunchType are shared between
 * these calls, so start must succeed before onSigned, and onSigned must run before the face or
 * photo steps.
 */
package mx.syrora.checador.ui.punch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import mx.syrora.checador.data.biometric.BiometricGate
import mx.syrora.checador.data.biometric.FaceRecognitionCapture
import mx.syrora.checador.data.biometric.MlKitFaceAnalyzer
import mx.syrora.checador.data.remote.StorageApi
import mx.syrora.checador.domain.model.IdentityProof
import mx.syrora.checador.domain.model.LivenessAction
import mx.syrora.checador.domain.model.LivenessChallenge
import mx.syrora.checador.domain.model.PunchBlocked
import mx.syrora.checador.domain.model.PunchType
import mx.syrora.checador.domain.port.FaceCapturePort
import mx.syrora.checador.domain.port.PunchApiPort
import mx.syrora.checador.domain.port.SessionPort
import mx.syrora.checador.domain.usecase.LivenessStateMachine
import mx.syrora.checador.domain.usecase.RegisterPunchUseCase

/**
 * Orchestrates one biometric punch. The screen collects state and calls [start],
 * the Composable signs via the [BiometricGate] it owns,
 * then reports the outcome back through [onSigned].
 */
@HiltViewModel
class PunchViewModel @Inject constructor(
    private val register: RegisterPunchUseCase,
    private val storage: StorageApi,
    private val faceCapture: FaceCapturePort,
    private val api: PunchApiPort,
    private val session: SessionPort,
    val faceCamera: FaceRecognitionCapture,
) : ViewModel() {

    /**
     * Every step changes this state with copy, so fields an update does not name, such as
     * photoPath or warning, carry over from earlier steps.
     */
    private val _state = MutableStateFlow(PunchUiState())
    val state: StateFlow<PunchUiState> = _state.asStateFlow()

    /**
     * Set only by a successful start; submit, captureAndSubmit and captureAlternate all return
     * without doing anything while it is null.
     */
    private var preflight: RegisterPunchUseCase.Preflight? = null
    /**
     * The signature from onSigned; the off-site photo path submits it as the proof, and the face
     * path copies its fields into the Face proof.
     */
    private var deviceProof: IdentityProof.DeviceBiometric? = null
    /**
     * Kept so that retryFace and the asynchronous face and photo steps know which punch type to
     * submit.
     */
    private var pendingPunchType: PunchType? = null
    private var faceRequired = false
    /**
     * Set to true once liveness passes, so later frames are dropped while the still is taken;
     * startFaceScan and retryable set it back to false.
     */
    private var capturing = false

    // Liveness session state for the active face scan.
    private var challengeId: String? = null
    /**
     * Null until requestChallenge finishes; onFaceFrame returns early while it is null.
     */
    private var liveness: LivenessStateMachine? = null

    /** Request the phone's biometric signature; the UI launches this prompt. */
    private val _signRequest = MutableStateFlow<SignRequest?>(null)
    /**
     * The screen watches this to launch the biometric prompt; every field is copied from the
     * preflight result.
     */
    val signRequest: StateFlow<SignRequest?> = _signRequest.asStateFlow()

    /**
     * The location fields are null when the preflight has no reading, and isMock then defaults to
     * false.
     */
    data class SignRequest(
        val clientOperationId: String,
        val deviceTimeMillis: Long,
        val latitude: Double?,
        val longitude: Double?,
        val accuracyMeters: Float?,
        val isMock: Boolean,
    )

    fun start(hasLocation: Boolean) = viewModelScope.launch {
        val result = register.preflight(hasLocation)
        val error = result.exceptionOrNull()
        if (error != null) {
            // Only a BlockedException carries a reason; any other error leaves reason null, so
            // explain shows its generic message and needsKeyRegistration stays false.
            val reason = (error as? RegisterPunchUseCase.BlockedException)?.reason
            _state.update {
                it.copy(
                    phase = PunchUiState.Phase.Blocked,
                    message = explain(reason),
                    blocked = reason,
                    needsKeyRegistration = reason == PunchBlocked.DeviceKeyMissing ||
                        reason == PunchBlocked.DeviceKeyInvalidated,
                )
            }
            return@launch
        }
        // A success whose value is null stops here and leaves state unchanged.
        val p = result.getOrNull() ?: return@launch
        preflight = p
        // The face step is required only when the employee is enrolled and the SDK is available.
        val sdkAvailable = runCatching { faceCapture.isAvailable() }.getOrDefault(false)
        val enrolled = runCatching { session.currentEmployee()?.isEnrolled == true }.getOrDefault(false)
        faceRequired = sdkAvailable && enrolled
        _signRequest.value = SignRequest(
            clientOperationId = p.operationId,
            deviceTimeMillis = p.deviceTimeMillis,
            latitude = p.reading?.latitude,
            longitude = p.reading?.longitude,
            accuracyMeters = p.reading?.accuracyMeters,
            isMock = p.reading?.isMock ?: false,
        )
        _state.update {
            // Surface the server review note while signing.
            it.copy(
                phase = PunchUiState.Phase.AwaitingBiometric,
                message = "Confirma con tu huella o tu cara",
                warning = p.reviewNote,
                offsite = p.offsite,
                nearestName = p.nearestName,
                nearestDistanceMeters = p.nearestDistanceMeters,
            )
        }
    }

    /** Called by the Composable after the biometric prompt resolves. */
    fun onSigned(punchType: PunchType, outcome: BiometricGate.Outcome) {
        // Only Signed moves the flow forward; every other outcome ends in Blocked and submits
        // nothing.
        when (outcome) {
            is BiometricGate.Outcome.Signed -> {
                deviceProof = outcome.proof
                val p = preflight
                // The order decides the branch. For example, an enrolled employee with the SDK
                // present who is off-site gets startFaceScan, not the photo step, and
                // captureAndSubmit then uploads the still as the context photo.
                when {
                    faceRequired -> startFaceScan(punchType)
                    p != null && p.offsite -> startAlternatePhoto(punchType)
                    else -> submit(punchType, outcome.proof)
                }
            }
            BiometricGate.Outcome.Cancelled ->
                _state.update { it.copy(phase = PunchUiState.Phase.Blocked, message = "Cancelaste la confirmacion. No se registro nada.") }
            // Sets needsKeyRegistration the same way start does for the preflight
            // DeviceKeyInvalidated case, so the screen can offer to link the phone again.
            BiometricGate.Outcome.KeyInvalidated ->
                _state.update { it.copy(phase = PunchUiState.Phase.Blocked, message = explain(PunchBlocked.DeviceKeyInvalidated), blocked = PunchBlocked.DeviceKeyInvalidated, needsKeyRegistration = true) }
            is BiometricGate.Outcome.Failed ->
                _state.update { it.copy(phase = PunchUiState.Phase.Blocked, message = "No se pudo confirmar: ${outcome.message}") }
        }
    }

    // ----- Face step: fetch a server challenge, run the liveness state machine -----

    private fun startFaceScan(punchType: PunchType) {
        pendingPunchType = punchType
        // Clears the capture flag so frames are accepted again on a retry.
        capturing = false
        // A retry drops the finished machine, so no frame reaches it before the new challenge.
        liveness = null
        // Also clears faceError and recognizing, since either one makes onFaceFrame drop frames.
        _state.update {
            it.copy(
                phase = PunchUiState.Phase.FaceScan,
                message = "Reconociendo tu rostro…",
                faceInstruction = "Colócate frente a la cámara con buena luz.",
                faceError = null,
                recognizing = false,
            )
        }
        requestChallenge()
    }

    /**
     * Runs asynchronously, so frames that arrive before it finishes are dropped by the null
     * liveness check in onFaceFrame.
     */
    private fun requestChallenge() = viewModelScope.launch {
        // The challenge id comes from the server; the action itself is fixed locally.
        challengeId = runCatching { api.requestLivenessChallenge().challengeId }.getOrNull()
        val challenge = LivenessChallenge(
            challengeId ?: "",
            listOf(LivenessAction.MOVE_CLOSER),
            Clock.System.now(),
        )
        liveness = LivenessStateMachine(challenge, System.currentTimeMillis())
        _state.update { it.copy(faceInstruction = "Acerca tu cara despacio a la cámara.") }
    }

    /** Per-frame feed from the analyzer. */
    fun onFaceFrame(frame: MlKitFaceAnalyzer.Frame) {
        val s = _state.value
        // Frames are ignored outside the FaceScan phase, while a still is being taken or
        // recognized, and while an error is shown; they stay ignored until something clears
        // faceError, as startFaceScan does on a retry.
        if (s.phase != PunchUiState.Phase.FaceScan || capturing || s.recognizing || s.faceError != null) return
        val machine = liveness ?: return
        val signals = frame.signals
        // A frame with no signals or zero faces only resets the hint and never reaches the
        // machine, so an empty frame neither advances nor fails the challenge.
        if (signals == null || frame.faceCount == 0) {
            _state.update { it.copy(faceInstruction = "Colócate frente a la cámara con buena luz.") }
            return
        }
        when (val st = machine.onFrame(signals, frame.faceCount)) {
            is LivenessStateMachine.State.AwaitingAction ->
                _state.update { it.copy(faceInstruction = instructionFor(st.action)) }
            // capturing is set before the capture is launched, so frames that arrive meanwhile
            // return at the guard above. If no punch type is pending, the flag stays set and
            // nothing is captured.
            LivenessStateMachine.State.Passed -> {
                capturing = true
                pendingPunchType?.let { captureAndSubmit(it) }
            }
            is LivenessStateMachine.State.Failed -> {
                // TOO_MANY_FACES is the only reason with its own message; every other failure
                // reason shares the retry hint.
                val msg = when (st.reason) {
                    LivenessStateMachine.Reason.TOO_MANY_FACES ->
                        "Hay mas de una cara frente a la camara. Que solo te vea a ti."
                    else -> "No detecté el movimiento. Acércate a la cámara, con buena luz, e intenta de nuevo."
                }
                // Setting faceError stops further frames until a retry.
                _state.update { it.copy(faceInstruction = "", faceError = msg) }
            }
        }
    }

    /**
     * The when covers every LivenessAction, so a new action needs a message here; requestChallenge
     * only ever asks for MOVE_CLOSER.
     */
    private fun instructionFor(action: LivenessAction): String = when (action) {
        LivenessAction.MOVE_CLOSER -> "Acerca tu cara despacio a la cámara."
        LivenessAction.TURN_LEFT -> "Gira despacio la cabeza a la izquierda."
        LivenessAction.TURN_RIGHT -> "Gira despacio la cabeza a la derecha."
        LivenessAction.SMILE -> "Sonríe."
        LivenessAction.BLINK_TWICE -> "Parpadea dos veces."
    }

    /** Passed: take the verification still, embed it on-device, then submit with the
     *  face proof. Any capture/embedding failure is retryable (nothing is recorded). */
    private fun captureAndSubmit(punchType: PunchType) = viewModelScope.launch {
        // The preflight supplies the employee and operation ids used by the upload and by submit.
        val p = preflight ?: return@launch
        // recognizing = true makes onFaceFrame drop frames while the still is taken and embedded.
        _state.update { it.copy(recognizing = true, faceInstruction = "Reconociendo…", faceError = null) }
        // On failure, retryable clears the capture flag and the coroutine returns; the camera
        // keeps running and the phase stays FaceScan.
        val still = faceCamera.captureStill()
            .getOrElse { retryable("No se pudo tomar la foto: ${it.message}"); return@launch }
        val capture = faceCapture.extractFromJpeg(still)
            .getOrElse { retryable(it.message ?: "No se vio una cara clara. Acércate e intenta de nuevo."); return@launch }
        // Off-site also uploads the still as a context photo.
        val photoPath = if (p.offsite) {
            // If this upload fails, the path is null and the punch still goes ahead, whereas
            // captureAlternate stops and asks the user to retry.
            storage.uploadContextPhoto(p.employeeId, p.operationId, still).getOrNull()
        } else null
        // The camera is stopped only after both capture and extraction have succeeded.
        faceCamera.stop()
        val biometric = deviceProof
        // When a device proof exists, its signature and signed payload ride along in the Face
        // proof, so one submission carries both proofs.
        val proof = IdentityProof.Face(
            capture,
            challengeId ?: "",
            true,
            biometric?.signatureBase64,
            biometric?.signedPayload,
        )
        // Written to state before submit, which reads it back as the pre-captured photo.
        _state.update { it.copy(photoPath = photoPath) }
        submit(punchType, proof)
    }

    /** Surface a retryable face-step error and re-arm the loop so it keeps reading. */
    private fun retryable(message: String) {
        // capturing is cleared here, while the faceError set below keeps onFaceFrame idle until
        // retryFace restarts the scan.
        capturing = false
        _state.update { it.copy(recognizing = false, faceInstruction = "", faceError = message) }
    }

    /** "Intentar de nuevo" after an error: restart the right step from scratch. */
    fun retryFace() {
        // AlternatePhoto restarts the photo step and any other phase restarts the face scan with a
        // new challenge; nothing happens if no punch type is pending.
        when (_state.value.phase) {
            PunchUiState.Phase.AlternatePhoto -> pendingPunchType?.let { startAlternatePhoto(it) }
            else -> pendingPunchType?.let { startFaceScan(it) }
        }
    }

    // ----- Alternate photo: off-site proof of presence -----

    private fun startAlternatePhoto(punchType: PunchType) {
        // No liveness state is touched here; the photo is taken only when captureAlternate is
        // called.
        pendingPunchType = punchType
        _state.update {
            it.copy(
                phase = PunchUiState.Phase.AlternatePhoto,
                message = "Toma una foto para dejar constancia del lugar.",
                faceError = null,
                recognizing = false,
            )
        }
    }

    /** Capture a photo, upload it as a context photo, then punch with the
     *  device biometric proof. */
    fun captureAlternate() = viewModelScope.launch {
        // preflight, deviceProof and pendingPunchType must all have been set by start and
        // onSigned, or the call does nothing.
        val p = preflight ?: return@launch
        val biometric = deviceProof ?: return@launch
        val punchType = pendingPunchType ?: return@launch
        // Because recognizing is set just below, a second call while a capture is running returns
        // here instead of starting a parallel capture.
        if (_state.value.recognizing) return@launch
        _state.update { it.copy(recognizing = true, faceError = null) }
        val still = faceCamera.captureStill()
            .getOrElse { retryableAlt("No se pudo tomar la foto: ${it.message}"); return@launch }
        // Here an upload failure is a retryable error, because this photo is the off-site proof;
        // the punch is never sent without a path.
        val photoPath = storage.uploadContextPhoto(p.employeeId, p.operationId, still).getOrNull()
            ?: run { retryableAlt("No se pudo subir la foto. Revisa la señal e intenta de nuevo."); return@launch }
        faceCamera.stop()
        _state.update { it.copy(photoPath = photoPath) }
        // Submits the device biometric proof, not a face proof.
        submit(punchType, biometric)
    }

    /**
     * There is no capture flag to reset on this path, and the phase stays AlternatePhoto, so
     * retryFace comes back to the photo step.
     */
    private fun retryableAlt(message: String) {
        _state.update { it.copy(recognizing = false, faceError = message) }
    }

    /**
     * Each call launches its own coroutine; the phase moves to Submitting first, then to Done or
     * Blocked according to the use case's outcome.
     */
    private fun submit(punchType: PunchType, proof: IdentityProof) = viewModelScope.launch {
        val p = preflight ?: return@launch
        _state.update { it.copy(phase = PunchUiState.Phase.Submitting, message = "Registrando…") }
        // A photo uploaded earlier in the flow is passed on by its path.
        val precapturedPhoto = _state.value.photoPath
        // Done keeps any warning already set from the preflight review note, while Warned replaces
        // it with the outcome's warning.
        when (val out = register.submit(p, punchType, proof, precapturedPhoto)) {
            is RegisterPunchUseCase.Outcome.Done ->
                _state.update { it.copy(phase = PunchUiState.Phase.Done, receipt = out.receipt) }
            is RegisterPunchUseCase.Outcome.Warned ->
                _state.update { it.copy(phase = PunchUiState.Phase.Done, receipt = out.receipt, warning = out.warning) }
            is RegisterPunchUseCase.Outcome.Blocked ->
                _state.update { it.copy(phase = PunchUiState.Phase.Blocked, message = explain(out.reason), blocked = out.reason) }
        }
    }

    /**
     * Turns each block reason, or null for a failure without a reason, into the Spanish message
     * shown to the user; the when has no else branch, so a new PunchBlocked case needs a message
     * here.
     */
    private fun explain(reason: PunchBlocked?): String = when (reason) {
        PunchBlocked.NoSession -> "Tu sesion vencio. Vuelve a entrar."
        PunchBlocked.MissingCameraPermission -> "Hace falta permiso de camara."
        PunchBlocked.MissingLocationPermission -> "Hace falta permiso de ubicacion."
        PunchBlocked.LocationUnavailable -> "No se pudo obtener tu ubicacion. Sal a cielo abierto e intenta otra vez."
        PunchBlocked.MockLocationDetected -> "Hay una app de ubicacion simulada activa. Desactivala para poder checar."
        is PunchBlocked.OutsideGeofence ->
            "Estas a ${formatDistance(reason.distanceMeters)} del centro de trabajo, y el limite es ${reason.radiusMeters} m."
        is PunchBlocked.PoorAccuracy -> "El GPS reporta ${reason.accuracyMeters.toInt()} m de imprecision."
        PunchBlocked.DeviceNotApproved -> "Este telefono todavia no lo aprueba RH. Ya se envio la solicitud."
        PunchBlocked.DeviceIntegrityFailed -> "El dispositivo no paso la verificacion de integridad."

        PunchBlocked.DeviceKeyMissing -> "Falta vincular este telefono. Se hace una sola vez."
        PunchBlocked.NoPolicyOffline -> "Este telefono todavia no ha podido cargar los datos de la empresa. Conectate a internet UNA vez (datos o wifi) y despues ya puedes checar sin se\u00f1al."
        PunchBlocked.DeviceKeyInvalidated -> "La llave de este telefono dejo de ser valida porque cambio la huella o la cara registrada en el equipo. Hay que vincularlo de nuevo y que RH lo apruebe."
        PunchBlocked.OffsiteNeedsPhoto -> "Estas fuera de la planta y la checada necesita una foto del lugar."
        is PunchBlocked.OffsiteNotAllowed -> {
            // The nearest-site clause is added only when both the name and the distance are known.
            val nearest = if (reason.nearestName != null && reason.distanceMeters != null) {
                ", y estas a ${formatDistance(reason.distanceMeters)} de ${reason.nearestName}"
            } else ""
            "No tienes autorizado checar fuera de las ubicaciones de la empresa$nearest. Si hoy trabajas en obra, pidele a RH que te lo habilite."
        }
        is PunchBlocked.OutsideScheduleWindow -> {
            val name = reason.shiftName ?: "tu turno"
            // The time window is added only when startsAt is present; endsAt is printed as it is.
            val window = if (reason.startsAt != null) " (de ${reason.startsAt} a ${reason.endsAt})" else ""
            "Estas fuera del horario de $name$window. Habla con tu supervisor."
        }
        PunchBlocked.NoBiometrics -> "Este telefono no tiene huella ni cara registradas. Registralas en los ajustes del equipo, o checa con NIP validado por tu supervisor."
        PunchBlocked.NotEnrolled -> "Todavia no tienes rostro enrolado."
        PunchBlocked.FaceSdkUnavailable -> "Esta version no trae motor de reconocimiento facial."
        // Null comes from start when the preflight fails with something other than a
        // BlockedException.
        null -> "No se puede checar en este momento."
    }
}
