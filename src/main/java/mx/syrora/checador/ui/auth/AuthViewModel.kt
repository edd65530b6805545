/*
 * Drives device entry through one AuthUiState flow. On creation it checks for an employee already
 * in session and marks entry done. Otherwise the typed code is cleaned by onCode, validated by
 * enroll, and sent to the session port along with the device's prepared enrollment data. Failures
 * from either port become user-facing Spanish text via readable.
 */
package mx.syrora.checador.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.syrora.checador.domain.port.DevicePort
import mx.syrora.checador.domain.port.SessionPort

/**
 * Controla la entrada del checador: detecta una sesión existente o
 * enrola el dispositivo con el código de 6 dígitos.
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    private val session: SessionPort,
    private val device: DevicePort,
) : ViewModel() {

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    init {
        // runCatching swallows lookup errors, so a failing session check leaves the user on the
        // code screen instead of crashing.
        viewModelScope.launch {
            // Si ya hay un empleado en sesión, la entrada queda resuelta.
            if (runCatching { session.currentEmployee() }.getOrNull() != null) {
                _state.update { it.copy(done = true) }
            }
        }
    }

    /** El código llega solo de dígitos, máximo 6. */
    fun onCode(v: String) = _state.update {
        // Non-digits are dropped before truncating, so "12-34 5678" becomes "123456"; any edit
        // clears the previous error.
        it.copy(code = v.filter(Char::isDigit).take(6), error = null)
    }

    /** Prepara el dispositivo y lo enrola con el código capturado. */
    fun enroll() {
        val code = _state.value.code.trim()
        // Checked before launching, so a short code such as "12345" sets an error at once and
        // never reaches the ports.
        if (code.length != 6) {
            _state.update { it.copy(error = "El codigo es de 6 digitos.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            val prepared = device.prepareEnrollment()
            prepared.onFailure { err ->
                _state.update { it.copy(busy = false, error = readable(err)) }
                // Leaves the coroutine so enrollment is never attempted after a failed
                // preparation.
                return@launch
            }
            // getOrThrow cannot throw here, because a failed preparation already returned above.
            runCatching { session.enrollWithCode(code, prepared.getOrThrow()) }
                .onSuccess { _state.update { it.copy(busy = false, done = true) } }
                .onFailure { err -> _state.update { it.copy(busy = false, error = readable(err)) } }
        }
    }

    /**
     * Matches substrings of the message in order, first hit wins, so a message with "401" yields
     * the invalid-code text; unmatched messages get a generic prefix plus up to 120 characters.
     */
    private fun readable(e: Throwable): String {
        val msg = e.message.orEmpty()
        return when {
            "NO_BIOMETRICS" in msg ->
                "Primero configura tu huella o tu cara en los ajustes del telefono."
            msg.contains("invalido", ignoreCase = true) || msg.contains("vencido", ignoreCase = true) || "401" in msg ->
                "Codigo invalido, ya usado o vencido. Pidele otro a RH."
            msg.contains("no esta activo", ignoreCase = true) || "403" in msg ->
                "Tu alta no esta lista. Habla con RH."
            msg.contains("ficha de empleado", ignoreCase = true) ->
                "Se registro tu telefono pero falta tu alta. Avisale a RH."
            msg.contains("timeout", ignoreCase = true) || "Unable to resolve host" in msg ->
                "Sin conexion con el servidor. Revisa la se\u00f1al."
            else -> "No se pudo registrar. ${msg.take(120)}"
        }
    }
}
