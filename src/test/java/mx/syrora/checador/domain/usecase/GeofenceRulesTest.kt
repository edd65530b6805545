/*
 * Exercises GeofenceEvaluator.evaluate on small lists of worksites placed on one meridian, so
 * distances depend only on latitude and can be computed with the same distanceMeters the evaluator
 * uses. The cases follow the evaluator's order of precedence: a missing or mock reading, then
 * containing fences, then review rings, then what happens outside every site with and without
 * off-site permission. A last test checks the haversine distance on its own.
 */
package mx.syrora.checador.domain.usecase

import mx.syrora.checador.domain.model.LocationReading
import mx.syrora.checador.domain.model.PunchBlocked
import mx.syrora.checador.domain.model.Worksite
import mx.syrora.checador.domain.usecase.GeofenceEvaluator.Verdict
import mx.syrora.checador.domain.usecase.GeofenceEvaluator.distanceMeters
import mx.syrora.checador.domain.usecase.GeofenceEvaluator.evaluate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sites on one meridian: 0.001° of latitude is about 111.2 m. */
class GeofenceRulesTest {
    /**
     * Builds a site at longitude -99 with its fence radius in metres and an optional review ring
     * radius; its name, Obra plus the id, is what an OffsiteNotAllowed block reports.
     */
    private fun site(id: String, lat: Double, radius: Int, ring: Int? = null) = Worksite(id, "Obra $id", lat, -99.0, radius, ring)
    /**
     * A reading on the same meridian, 5 m accurate and not mocked unless the caller says
     * otherwise.
     */
    private fun at(lat: Double, accuracy: Float = 5f, mock: Boolean = false) = LocationReading(lat, -99.0, accuracy, mock, 0L)
    private fun dist(lat: Double, ws: Worksite) = distanceMeters(lat, -99.0, ws.latitude, ws.longitude)

    @Test
    fun noReadingOrAMockOneBlocksWhateverTheSites() {
        val a = site("a", 19.0, 150)
        assertEquals(Verdict.Blocked(PunchBlocked.LocationUnavailable), evaluate(null, listOf(a), allowOffsite = true))
        assertEquals(Verdict.Blocked(PunchBlocked.MockLocationDetected), evaluate(at(19.0, mock = true), listOf(a), true))
        // A mock reading blocks even with no sites, so the mock check comes before any site is
        // looked at.
        assertEquals(Verdict.Blocked(PunchBlocked.MockLocationDetected), evaluate(at(25.0, mock = true), emptyList(), true))
    }

    @Test
    fun theClosestContainingFenceWinsAndAnEdgeCrossingIsImprecise() {
        val wide = site("wide", 19.0, 300)
        val near = site("near", 19.0015, 300)
        // At 19.001 the reading is about 111 m from wide's centre and about 56 m from near's,
        // inside both 300 m fences; near wins because it is closer.
        assertEquals(Verdict.Inside(near, dist(19.001, near)), evaluate(at(19.001), listOf(wide, near), false))

        val a = site("a", 19.0, 150)
        // At about 111 m inside a 150 m fence, 38 m accuracy still gives Inside because 111.2 + 38
        // stays under 150, while 39 m reaches past the edge and gives InsideButImprecise with that
        // accuracy.
        assertEquals(Verdict.Inside(a, dist(19.001, a)), evaluate(at(19.001, accuracy = 38f), listOf(a), false))
        assertEquals(Verdict.InsideButImprecise(a, dist(19.001, a), 39f), evaluate(at(19.001, accuracy = 39f), listOf(a), false))
        val imprecise = evaluate(at(19.0, accuracy = 500f), listOf(a), false)
        assertTrue("a wide accuracy at the centre still resolves the site", imprecise is Verdict.InsideButImprecise)
    }

    @Test
    fun aReviewRingCountsOnlyWhenNoFenceContainsTheReading() {
        val far = site("far", 18.997, 100, ring = 800)
        val ringed = site("ringed", 19.0, 100, ring = 400)
        val plain = site("plain", 19.0035, 100)
        val sites = listOf(far, ringed, plain)
        // At 19.003 the reading is about 56 m from plain, inside its 100 m fence, so plain wins
        // even though the reading also lies within ringed's 400 m ring (about 334 m) and far's 800
        // m ring (about 667 m).
        assertEquals(Verdict.Inside(plain, dist(19.003, plain)), evaluate(at(19.003), sites, false))
        // At 19.0025 no fence holds the reading, since plain is about 111 m away, but it lies
        // about 278 m from ringed and 612 m from far, inside both rings, so the closer ringed is
        // chosen.
        assertEquals("closest ring wins, a site without ring never matches",
            Verdict.InReviewRing(ringed, dist(19.0025, ringed)), evaluate(at(19.0025), sites, false))
        // At 19.0055, about 222 m from plain, which has no ring, off-site permission gives Offsite
        // naming plain and its distance.
        assertEquals(Verdict.Offsite(plain, dist(19.0055, plain)), evaluate(at(19.0055), listOf(plain), true))
    }

    @Test
    fun outsideEverySiteOffsiteAllowedWinsElseTheBlockNamesTheNearest() {
        val a = site("a", 19.0, 100)
        val b = site("b", 19.01, 120)
        val sites = listOf(a, b)
        val lat = 19.02
        // At 19.02 the reading is about 1112 m from b and 2224 m from a, so b is the nearest; the
        // per-call allowOffsite flag alone is enough even though the company flag is false.
        assertEquals(Verdict.Offsite(b, dist(lat, b)), evaluate(at(lat), sites, allowOffsite = true, companyAllowsOffsite = false))
        // With no sites, off-site still passes but has no site or distance to name.
        assertEquals(Verdict.Offsite(null, null), evaluate(at(lat), emptyList(), allowOffsite = true))

        // No sites and no off-site permission give LocationUnavailable, even when the company
        // allows off-site.
        assertEquals(Verdict.Blocked(PunchBlocked.LocationUnavailable), evaluate(at(lat), emptyList(), false, true))
        // When only the company allows off-site, the block carries the nearest site's distance and
        // name.
        assertEquals(Verdict.Blocked(PunchBlocked.OffsiteNotAllowed(dist(lat, b), "Obra b")),
            evaluate(at(lat), sites, allowOffsite = false, companyAllowsOffsite = true))
        // With neither flag set, the block carries the nearest site's distance and its 120 m fence
        // radius instead.
        assertEquals(Verdict.Blocked(PunchBlocked.OutsideGeofence(dist(lat, b), 120)),
            evaluate(at(lat), sites, allowOffsite = false))
    }

    @Test
    fun haversineDistanceMatchesTheEarth() {
        // A step of 0.001° of latitude near 19.4° is about 111.2 m along a meridian.
        assertEquals(111.2, distanceMeters(19.4326, -99.1332, 19.4336, -99.1332), 0.05)
        // At 60° latitude a step of longitude is half as long as at the equator, because cos 60°
        // is 0.5.
        assertEquals(distanceMeters(0.0, 0.0, 0.0, 0.001) / 2, distanceMeters(60.0, 0.0, 60.0, 0.001), 0.01)
        // Half the equator, 180° of longitude, is about 20,015 km, which fits an Earth radius of
        // about 6371 km.
        assertEquals(20_015_114.0, distanceMeters(0.0, 0.0, 0.0, 180.0), 1.0)
    }
}
