package mx.syrora.checador.domain.model

/**
 * Plain value holder; reviewRadiusMeters may be omitted and then stays null.
 */
data class Worksite(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Int,
    /** Radio de la zona de revisión; null si no está definido. */
    val reviewRadiusMeters: Int? = null,
)
