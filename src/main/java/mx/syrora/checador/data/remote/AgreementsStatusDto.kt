/*
 * Holds the decoded agreements status: optional labor and privacy documents, an acceptance flag
 * and an optional error message.
 */
package mx.syrora.checador.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so any missing key decodes to null or false.
 */
@Serializable
data class AgreementsStatusDto(
    val labor: AgreementDocDto? = null,
    val privacy: AgreementDocDto? = null,
    @SerialName("needs_acceptance") val needsAcceptance: Boolean = false,
    val error: String? = null
)
