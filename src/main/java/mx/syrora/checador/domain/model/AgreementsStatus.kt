package mx.syrora.checador.domain.model

/** The two documents the employee must accept (labor + privacy). */
data class AgreementsStatus(
    val labor: AgreementDoc?,
    val privacy: AgreementDoc?,
    /** True if the employee still has to accept at least one document. */
    val needsAcceptance: Boolean,
)
