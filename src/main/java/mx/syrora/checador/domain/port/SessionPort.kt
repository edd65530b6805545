package mx.syrora.checador.domain.port

import mx.syrora.checador.domain.model.Employee

/**
 * enrollWithCode returns a non-null Employee, so a failed activation can only surface as an
 * exception.
 */
interface SessionPort {
    /** El empleado de la sesión activa, o null si no hay sesión. */
    suspend fun currentEmployee(): Employee?
    suspend fun signOut()
    /** Primera activación: canjea un código de activación y abre la sesión. */
    suspend fun enrollWithCode(code: String, payload: EnrollmentPayload): Employee
}
