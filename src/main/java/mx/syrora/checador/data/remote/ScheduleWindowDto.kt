/*
 * Holds a schedule window's verdict, start, end and shift as optional strings.
 */
package mx.syrora.checador.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the JSON decode to null.
 */
@Serializable
data class ScheduleWindowDto(
    val verdict: String? = null,
    val start: String? = null,
    val end: String? = null,
    val shift: String? = null,
)
