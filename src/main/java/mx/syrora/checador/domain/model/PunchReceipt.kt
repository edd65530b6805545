package mx.syrora.checador.domain.model

import kotlinx.datetime.Instant

/**
 * Comprobante de un fichaje enviado al servidor.
 */
data class PunchReceipt(
    val folio: Long?,
    val punchId: String?,
    val serverTime: Instant?,
    val punchType: PunchType,
    val status: PunchStatus,
    /** Nombre de la sede del fichaje. */
    val worksiteName: String?,
    /** Nombre de la sede más cercana. */
    val nearestName: String? = null,
    /** Fichaje fuera de toda sede. */
    val isOffsite: Boolean = false,
    val distanceMeters: Double?,
    val reviewReason: String?,
    val isDuplicate: Boolean,
    val isOffline: Boolean,
)
