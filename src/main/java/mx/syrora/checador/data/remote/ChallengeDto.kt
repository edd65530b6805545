/*
 * Serializable challenge record; challenge_id and expires_at map to snake_case JSON keys, with the
 * expiry kept as an unparsed string.
 */
package mx.syrora.checador.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChallengeDto(
    @SerialName("challenge_id") val challengeId: String,
    val challenge: String,
    @SerialName("expires_at") val expiresAt: String
)
