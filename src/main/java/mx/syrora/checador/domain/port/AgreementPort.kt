package mx.syrora.checador.domain.port

import mx.syrora.checador.domain.model.AgreementsStatus

/**
 * Puerto de los convenios laborales.
 * Vive en domain para que las pantallas NO conozcan detalles de transporte.
 */
interface AgreementPort {
    /** Estado de convenios del colaborador actual. */
    suspend fun agreementsStatus(): AgreementsStatus?

    /**
     * Registra la aceptación de los convenios.
     * @param flags marcas de aceptación por clave.
     */
    suspend fun acceptAgreement(
        laborId: String,
        privacyId: String,
        deviceId: String,
        platform: String,
        appVersion: String,
        flags: Map<String, Boolean>,
    ): Result<Unit>
}
