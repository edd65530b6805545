package mx.syrora.checador.domain.model

/** A contract / privacy document version. */
data class AgreementDoc(
    val id: String,
    val version: Int,
    val title: String,
    val body: String,
    val legalReviewRequired: Boolean,
)
