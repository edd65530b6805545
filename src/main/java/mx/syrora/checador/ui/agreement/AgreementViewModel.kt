/*
 * Holds the agreement screen's state in one StateFlow that the screen observes. Initialization
 * fetches the agreement status once, and the toggle methods only flip the two checkbox flags.
 * accept() reads those flags and the loaded documents from the current snapshot, builds the device
 * context, and then submits the acceptance. Each path ends by clearing busy and setting either
 * done or an error message.
 */
package mx.syrora.checador.ui.agreement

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
import mx.syrora.checador.domain.port.AgreementPort
import mx.syrora.checador.domain.port.DevicePort

/**
 * Acceptance gate. Loads the labor and privacy agreement versions, lets the worker check
 * both, and sends the acceptance. On success the state flips to accepted.
 */
@HiltViewModel
class AgreementViewModel @Inject constructor(
    private val agreements: AgreementPort,
    private val device: DevicePort,
) : ViewModel() {

    private val _state = MutableStateFlow(AgreementUiState())
    val state: StateFlow<AgreementUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Any exception from the status call becomes null here, so it takes the same
            // pass-through branch as "nothing to accept".
            val acceptance = runCatching { agreements.agreementsStatus() }.getOrNull()
            val labor = acceptance?.labor
            val privacy = acceptance?.privacy
            // Both documents must be present; a status that needs acceptance but lacks either one
            // still ends in done.
            if (acceptance != null && acceptance.needsAcceptance && labor != null && privacy != null) {
                _state.update {
                    it.copy(
                        loading = false,
                        labor = labor,
                        privacy = privacy,
                        legalDraft = labor.legalReviewRequired || privacy.legalReviewRequired,
                    )
                }
            } else {
                // Nothing to accept (or status unavailable): let the worker through.
                _state.update { it.copy(loading = false, done = true) }
            }
        }
    }

    fun toggleLabor(v: Boolean) = _state.update { it.copy(laborChecked = v) }
    fun togglePrivacy(v: Boolean) = _state.update { it.copy(privacyChecked = v) }

    fun accept(): Job = viewModelScope.launch {
        val s = _state.value
        val labor = s.labor ?: return@launch
        val privacy = s.privacy ?: return@launch
        // The busy check drops repeated taps while a submission is in flight, so only one
        // acceptance request runs at a time.
        if (!s.laborChecked || !s.privacyChecked || s.busy) return@launch
        _state.update { it.copy(busy = true, error = null) }
        // A thrown error or a null context both clear busy and show the error without calling the
        // server.
        val ctx = runCatching { device.deviceContext("acuerdo") }.getOrNull()
            ?: return@launch _state.update {
                it.copy(busy = false, error = "No se pudo preparar el dispositivo.")
            }
        agreements.acceptAgreement(
            laborId = labor.id,
            privacyId = privacy.id,
            deviceId = ctx.deviceId,
            platform = "android",
            appVersion = ctx.appVersion,
            flags = mapOf("labor" to true, "privacy" to true),
        ).onSuccess {
            _state.update { u -> u.copy(busy = false, done = true) }
        }.onFailure { e ->
            val detail = e.message?.let { " (${it.take(80)})" } ?: ""
            // Only the first 80 characters of the exception message are appended in parentheses; a
            // null message appends nothing.
            _state.update {
                it.copy(busy = false, error = "No se pudo guardar la aceptacion. Revisa la se\u00f1al e intenta de nuevo.$detail")
            }
        }
    }
}
