/*
 * Holds a face match verdict, its similarity score, and an optional reason.
 */
package mx.syrora.checador.domain.port

data class FaceVerdict(
    val verdict: String,
    val similarity: Double,
    val reason: String?,
)
