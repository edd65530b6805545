/*
 * Serializes a float face embedding with its version label, written under the JSON key
 * embedding_version.
 */
package mx.syrora.checador.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FaceVerifyRequestDto(
    val embedding: List<Float>,
    @SerialName("embedding_version") val embeddingVersion: String,
)
