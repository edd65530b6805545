/*
 * Serializable verdict and similarity result; a missing reason decodes as null.
 */
package mx.syrora.checador.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FaceVerifyResultDto(
    val verdict: String,
    val similarity: Double,
    val reason: String? = null,
)
