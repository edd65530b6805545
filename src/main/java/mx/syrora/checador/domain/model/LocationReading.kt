package mx.syrora.checador.domain.model

/**
 * A single location fix.
 *
 * [isMock] tells whether the fix came from a mock location source.
 */
public data class LocationReading(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val isMock: Boolean,
    /** Elapsed realtime of the fix, in milliseconds. */
    val elapsedRealtimeMillis: Long,
)
