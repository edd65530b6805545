package mx.syrora.checador.domain.port

import mx.syrora.checador.domain.model.DeviceContext

interface DevicePort {
    /**
     * Failures come back inside Result; the payload carries the public key as Base64 text.
     */
    suspend fun prepareEnrollment(): Result<EnrollmentPayload>
    suspend fun registerSigningKey(): Result<DeviceKeyState>
    suspend fun deviceContext(nonce: String): DeviceContext
    suspend fun isApproved(): Boolean
    /** Estado actual de la llave de firma del dispositivo. */
    suspend fun signingKeyState(): DeviceKeyState
}
