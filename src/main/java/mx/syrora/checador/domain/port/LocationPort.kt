/*
 * Gives a location reading that may be null and flags mock-location apps.
 */
package mx.syrora.checador.domain.port

import mx.syrora.checador.domain.model.LocationReading

interface LocationPort {
    suspend fun currentLocation(timeoutMillis: Long = 15_000): LocationReading?
    fun mockLocationAppEnabled(): Boolean
}
