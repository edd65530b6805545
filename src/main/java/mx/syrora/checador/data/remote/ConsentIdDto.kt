/*
 * Serializable wrapper that holds a single consent id as a string.
 */
package mx.syrora.checador.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ConsentIdDto(
    val id: String
)
