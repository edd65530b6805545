/*
 * Holds one agreement document decoded by kotlinx.serialization: identifier, version number, title
 * and body text.
 */
package mx.syrora.checador.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing legal_review_required key decodes as false.
 */
@Serializable
data class AgreementDocDto(
    val id: String,
    val version: Int,
    val title: String,
    val body: String,
    @SerialName("legal_review_required") val legalReviewRequired: Boolean = false
)
