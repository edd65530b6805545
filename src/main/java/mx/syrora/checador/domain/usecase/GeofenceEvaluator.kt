package mx.syrora.checador.domain.usecase

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import mx.syrora.checador.domain.model.LocationReading
import mx.syrora.checador.domain.model.PunchBlocked
import mx.syrora.checador.domain.model.Worksite

/**
 * Lógica pura de geofencing — sin dependencias Android, totalmente testeable
 * con JUnit. Decide si una lectura de ubicación está dentro de algún worksite
 * permitido y si el resultado amerita hard-block del punch.
 */
object GeofenceEvaluator {

    /**
     * Decide si un punch debe procederse o bloquearse, considerando los
     * flags `(allowOffsite, companyAllowsOffsite)`.
     *
     * Reglas:
     * - Dentro de un fence: `Verdict.Inside` o `Verdict.InsideButImprecise`.
     * - Dentro de un review-ring: `Verdict.InReviewRing`.
     * - `allowOffsite=true`: `Verdict.Offsite` con el worksite más cercano.
     * - `allowOffsite=false`: hard-block. Si companyAllowsOffsite=true el
     *   motivo es `OffsiteNotAllowed`; si no, `OutsideGeofence`.
     */
    fun evaluate(
        reading: LocationReading?,
        worksites: List<Worksite>,
        allowOffsite: Boolean,
        companyAllowsOffsite: Boolean = allowOffsite,
    ): Verdict {
        // Null and mock readings block before any distance is computed, so a mock location is
        // refused even when allowOffsite is true.
        if (reading == null) return Verdict.Blocked(PunchBlocked.LocationUnavailable)
        if (reading.isMock) return Verdict.Blocked(PunchBlocked.MockLocationDetected)

        val distances = worksites
            .map { ws -> ws to distanceMeters(reading.latitude, reading.longitude, ws.latitude, ws.longitude) }

        // When fences overlap, the closest containing worksite wins, not the first one in the
        // list.
        val inside = distances
            .filter { (ws, distance) -> distance <= ws.radiusMeters }
            .minByOrNull { (_, distance) -> distance }
        if (inside != null) {
            val (ws, distance) = inside
            // Edge-precision: el centro reportado queda dentro, pero el
            // círculo de precisión del GPS cruza la circunferencia del fence.
            val potentialProximity = distance + reading.accuracyMeters
            // Example: distance 80 m plus accuracy 30 m gives 110 m, which exceeds a 100 m radius,
            // so the result is InsideButImprecise rather than Inside.
            if (potentialProximity > ws.radiusMeters) {
                return Verdict.InsideButImprecise(ws, distance, reading.accuracyMeters)
            }
            return Verdict.Inside(ws, distance)
        }

        // Sin intersección dura. Revisa los review-rings antes de hard-blockear.
        val ring = distances
            .filter { (ws, distance) -> ws.reviewRadiusMeters?.let { distance <= it } == true }
            .minByOrNull { (_, distance) -> distance }
        // Rings are consulted only when no fence contains the reading. Worksites with a null
        // reviewRadiusMeters never match here.
        if (ring != null) {
            return Verdict.InReviewRing(ring.first, ring.second)
        }

        val nearest = distances.minByOrNull { (_, distance) -> distance }

        // allowOffsite takes precedence over every block reason below. Nearest is null only when
        // there are no worksites.
        if (allowOffsite) {
            return Verdict.Offsite(
                nearest = nearest?.first,
                distanceToNearestMeters = nearest?.second,
            )
        }

        return Verdict.Blocked(
            when {
                // An empty worksite list leaves no nearest site, so it blocks as
                // LocationUnavailable even though a reading exists.
                nearest == null -> PunchBlocked.LocationUnavailable
                companyAllowsOffsite -> PunchBlocked.OffsiteNotAllowed(nearest.second, nearest.first.name)
                else -> PunchBlocked.OutsideGeofence(nearest.second, nearest.first.radiusMeters)
            },
        )
    }

    /**
     * Veredicto del evaluador. Sealed para forzar when exhaustivos en los
     * llamadores y evitar olvidar un caso al agregar uno nuevo.
     *
     * [Blocked] hard-bloquea la marca con el [PunchBlocked] correspondiente.
     */
    sealed interface Verdict {
        data class Inside(val worksite: Worksite, val distanceMeters: Double) : Verdict

        /** Centro reportado dentro, pero distancia + `accuracyMeters` supera
         * el radio — la circunferencia hipotética del GPS cruza el fence. */
        data class InsideButImprecise(
            val worksite: Worksite,
            val distanceMeters: Double,
            val accuracyMeters: Float,
        ) : Verdict

        data class InReviewRing(val worksite: Worksite, val distanceMeters: Double) : Verdict

        /**
         * El job permite offsite. Expone el contexto (worksite más cercano,
         * distancia), ambos nulos si no hay worksites.
         */
        data class Offsite(val nearest: Worksite?, val distanceToNearestMeters: Double?) : Verdict

        data class Blocked(val reason: PunchBlocked) : Verdict
    }

    // ── Geodesia (haversine) sin dependencias ─────────────────────────────

    const val EARTH_RADIUS_METERS = 6_371_008.8

    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2).pow(2)
        // Haversine on a sphere. For example, 0.001° of latitude gives 6,371,008.8 × 0.001 × π/180
        // ≈ 111.2 m.
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(a))
    }
}
