package mx.syrora.checador.ui.enroll

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.syrora.checador.data.camera.ContextPhotoCapture
import mx.syrora.checador.domain.model.FaceCapture
import mx.syrora.checador.domain.port.FaceCapturePort
import mx.syrora.checador.domain.port.PunchApiPort
import mx.syrora.checador.domain.port.SessionPort

/**
 * Enrolamiento facial. Toma de 3 a 5 capturas; de cada foto se extrae un
 * template que se acumula y al final se envía al backend. Antes se registra
 * el consentimiento biométrico explícito (versión vigente del aviso). Si el
 * motor facial no está disponible, la pantalla lo avisa y sugiere el método
 * alterno (NIP con supervisor).
 */
@HiltViewModel
class EnrollViewModel @Inject constructor(
    private val faceCapture: FaceCapturePort,
    private val session: SessionPort,
    private val api: PunchApiPort,
    val camera: ContextPhotoCapture,
) : ViewModel() {

    private val _state = MutableStateFlow(EnrollUiState())
    val state: StateFlow<EnrollUiState> = _state.asStateFlow()
    /**
     * Templates stay outside the UI state; the state only exposes their count through
     * capturesTaken.
     */
    private val captures = mutableListOf<FaceCapture>()

    init {
        viewModelScope.launch {
            // Any exception from the availability check counts as "not available", so the screen
            // falls back to the alternate method instead of crashing.
            val ok = runCatching { faceCapture.isAvailable() }.getOrDefault(false)
            _state.update {
                it.copy(
                    engineAvailable = ok,
                    message = if (ok) null
                    else "Esta version no trae motor de reconocimiento facial. Usa el metodo alterno (NIP con supervisor).",
                )
            }
        }
    }

    fun toggleConsent(v: Boolean) = _state.update { it.copy(consentAccepted = v) }

    /** Disparador: toma una foto, extrae el template y lo acumula. */
    fun capture() = viewModelScope.launch {
        // viewModelScope runs on the main dispatcher, so this check and the busy update below
        // finish before another tap can start a second capture.
        if (_state.value.busy || captures.size >= MAX_CAPTURES) return@launch
        _state.update { it.copy(busy = true, message = "Tomando captura…") }
        val photo = camera.capture().getOrElse { e ->
            _state.update { it.copy(busy = false, message = "No se pudo tomar la foto: ${e.message}") }
            return@launch
        }
        faceCapture.extractFromJpeg(photo)
            .onSuccess {
                // Only successful extractions are stored, so the count reflects usable templates,
                // capped at MAX_CAPTURES.
                captures += it
                _state.update { s -> s.copy(busy = false, capturesTaken = captures.size, message = null) }
            }
            .onFailure { e ->
                _state.update { it.copy(busy = false, message = e.message ?: "No se detecto una cara; intenta de nuevo.") }
            }
    }

    fun finish() = viewModelScope.launch {
        // Enrollment needs at least MIN_CAPTURES stored templates and the consent box still ticked;
        // extra taps while busy are ignored.
        if (captures.size < MIN_CAPTURES || _state.value.busy || !_state.value.consentAccepted) return@launch
        _state.update { it.copy(busy = true, message = "Registrando…") }

        // The session is checked before any network call, so no consent is recorded without an
        // employee.
        val employee = session.currentEmployee()
        if (employee == null) {
            _state.update { it.copy(busy = false, message = "Sesion no valida. Vuelve a entrar.") }
            return@launch
        }
        // 1) Consentimiento biométrico explícito (guarda la versión vigente).
        val consentId = api.grantBiometricConsent(employee.id, CONSENT_VERSION).getOrElse { e ->
            _state.update { it.copy(busy = false, message = "No se pudo registrar el consentimiento: ${e.message}") }
            // Enrollment needs the consent id, so a failed consent stops here and sends no
            // templates.
            return@launch
        }
        // 2) Enrolar las capturas con el consentimiento obtenido.
        api.enrollFace(captures.toList(), consentId)
            .onSuccess { _state.update { it.copy(busy = false, message = "Rostro registrado. ¡Listo!", done = true) } }
            .onFailure { e ->
                _state.update { it.copy(busy = false, message = "No se pudo enrolar: ${e.message}") }
            }
    }

    /**
     * Prueba de reconocimiento: toma una foto, extrae el template, lo verifica
     * contra el backend y muestra el veredicto (parecido + decisión + razón) en
     * la pantalla de enroll.
     */
    fun probar() = viewModelScope.launch {
        // This test uses its own template and never adds to captures, so it does not count toward
        // enrollment.
        if (_state.value.busy) return@launch
        _state.update { it.copy(busy = true, message = "Probando reconocimiento…") }
        val photo = camera.capture().getOrElse { e ->
            _state.update { it.copy(busy = false, message = "No se pudo tomar la foto: ${e.message}") }
            return@launch
        }
        val template = faceCapture.extractFromJpeg(photo).getOrElse { e ->
            _state.update { it.copy(busy = false, message = e.message ?: "No se detecto una cara.") }
            return@launch
        }
        // Similarity is scaled and truncated to a percent, e.g. 0.876 shows as 87%. Verdicts other
        // than accept or reject are shown as doubtful.
        api.verifyFace(template).fold(
            onSuccess = { v ->
                android.util.Log.i("FACEPROBE", "verdict=${v.verdict} similarity=${v.similarity} reason=${v.reason}")
                val pct = (v.similarity * 100).toInt()
                val veredicto = when (v.verdict) {
                    "accept" -> "COINCIDE ✓"
                    "reject" -> "NO coincide ✗"
                    else -> "dudoso (revisar)"
                }
                val razon = v.reason?.let { "  ($it)" } ?: ""
                _state.update {
                    // The reason is appended in parentheses only when the backend sends one.
                    it.copy(busy = false, message = "Parecido: $pct%  ·  $veredicto$razon")
                }
            },
            onFailure = { e ->
                android.util.Log.w("FACEPROBE", "probar fallo", e)
                _state.update { it.copy(busy = false, message = "No se pudo probar: ${e.message}") }
            },
        )
    }

    companion object {
        const val MIN_CAPTURES = 3
        const val MAX_CAPTURES = 5

        /** Versión del aviso de privacidad biométrico vigente (se envía con el consentimiento). */
        const val CONSENT_VERSION = "v1-2026-08"
    }
}
