package mx.syrora.checador.domain.model

import kotlinx.datetime.Instant

/** An active liveness challenge with its actions and expiry. */
public data class LivenessChallenge(
    val challengeId: String,
    val actions: List<LivenessAction>,
    val expiresAt: Instant,
)
