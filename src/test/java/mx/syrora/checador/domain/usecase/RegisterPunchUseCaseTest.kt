/*
 * Tests RegisterPunchUseCase with each port replaced by an anonymous object that reads and writes
 * this class's mutable fields, so a test changes a field and calls the use case again. preflight
 * runs its checks in a fixed order: session, location permission, signing key state, mock location
 * apps, punch policy, location reading and geofence. It returns either a BlockedException naming
 * the first failure or a result with the operation id, device time, chosen worksite and review
 * flags. submit takes that result with a punch type and an identity proof and either blocks it,
 * sends it, or after a failed send stores a pending row and asks for a sync. Clock, monotonic
 * counter and operation ids come from fixed lambdas, so every value the tests compare is
 * predictable.
 */
package mx.syrora.checador.domain.usecase

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.test.runTest
import mx.syrora.checador.domain.model.DeviceContext
import mx.syrora.checador.domain.model.Employee
import mx.syrora.checador.domain.model.FaceCapture
import mx.syrora.checador.domain.model.IdentityProof
import mx.syrora.checador.domain.model.IntegrityLevel
import mx.syrora.checador.domain.model.LocationReading
import mx.syrora.checador.domain.model.PunchBlocked
import mx.syrora.checador.domain.model.PunchPolicy
import mx.syrora.checador.domain.model.PunchReceipt
import mx.syrora.checador.domain.model.PunchStatus
import mx.syrora.checador.domain.model.PunchType
import mx.syrora.checador.domain.model.ScheduleVerdict
import mx.syrora.checador.domain.model.ScheduleWindow
import mx.syrora.checador.domain.model.Worksite
import mx.syrora.checador.domain.port.CatalogPort
import mx.syrora.checador.domain.port.DeviceKeyState
import mx.syrora.checador.domain.port.DevicePort
import mx.syrora.checador.domain.port.LocationPort
import mx.syrora.checador.domain.port.PendingPunch
import mx.syrora.checador.domain.port.PendingPunchPort
import mx.syrora.checador.domain.port.PunchApiPort
import mx.syrora.checador.domain.port.SessionPort
import mx.syrora.checador.domain.port.SyncSchedulerPort
import mx.syrora.checador.domain.usecase.RegisterPunchUseCase.BlockedException
import mx.syrora.checador.domain.usecase.RegisterPunchUseCase.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RegisterPunchUseCaseTest {
    // Obra Centro: 0.001° of latitude is about 111 m, so 19.4336 is outside its 100 m fence but
    // inside the 300 m review ring, and 19.4426 (about 1.1 km) is off-site.
    private val centro = Worksite("ws-centro", "Obra Centro", 19.4326, -99.1332, 100, 300)
    /**
     * The session returns this employee; its id emp-1 matches the policy and shows up in each
     * queued row.
     */
    private val employee = Employee("emp-1", "E-1", "Ana", "Lopez", null, null, false, false)
    /**
     * An INSIDE window, so the default policy adds no schedule note.
     */
    private val inside = ScheduleWindow(ScheduleVerdict.INSIDE, "08:00", "17:00", "Matutino")

    /**
     * Readings share the site's longitude, so only latitude sets the distance; the mock flag is
     * false here, and mock detection is driven through mockLocationAppEnabled instead.
     */
    private fun reading(lat: Double, accuracy: Float = 5f) = LocationReading(lat, -99.1332, accuracy, false, 1L)
    /**
     * The offsite argument fills two boolean positions of the policy, and enforce is the flag the
     * schedule test turns off to silence the window's note.
     */
    private fun policy(window: ScheduleWindow = inside, enforce: Boolean = true, offsite: Boolean = false) =
        PunchPolicy("emp-1", listOf(centro), offsite, offsite, true, enforce, window)

    private var currentEmployee: Employee? = employee
    private var keyState = DeviceKeyState.READY
    private var mockApp = false
    /**
     * Counts currentLocation calls so a test can prove that no reading was taken.
     */
    private var locationReads = 0
    private var location: LocationReading? = reading(19.4326)
    private var punchPolicy: PunchPolicy? = policy()
    private var apiFails = false
    private var apiCancelled = false
    /**
     * Each send attempt is added here before any failure is thrown, so failed and cancelled calls
     * are recorded too.
     */
    private val sent = mutableListOf<Triple<String, Long, String?>>() // operation, device time, photo
    private val queued = mutableListOf<PendingPunch>()
    /**
     * Each scheduleSync call adds the queue size at that moment, which shows the row was already
     * stored when the sync was asked for.
     */
    private val syncsAfterQueued = mutableListOf<Int>()
    /**
     * Incremented before it is used, so the first operation id is op-1 and the second op-2.
     */
    private var nextOp = 0

    private val useCase = RegisterPunchUseCase(
        session = object : SessionPort {
            override suspend fun currentEmployee() = this@RegisterPunchUseCaseTest.currentEmployee
            override suspend fun signOut() = Unit
            override suspend fun enrollWithCode(code: String, payload: mx.syrora.checador.domain.port.EnrollmentPayload) = employee
        },
        location = object : LocationPort {
            // Returns the location field as it is, null included, and counts the read.
            override suspend fun currentLocation(timeoutMillis: Long) = location.also { locationReads++ }
            override fun mockLocationAppEnabled() = mockApp
        },
        device = object : DevicePort {
            override suspend fun prepareEnrollment() = error("unused")
            override suspend fun registerSigningKey() = error("unused")
            override suspend fun deviceContext(nonce: String) =
                DeviceContext("dev-7", "Pixel", "Android 15", "0.3.2", null, IntegrityLevel.AMBER)
            override suspend fun isApproved() = true
            override suspend fun signingKeyState() = keyState
        },
        catalog = object : CatalogPort {
            // A null policy makes the port throw, which preflight reports as NoPolicyOffline.
            override suspend fun punchPolicy() = this@RegisterPunchUseCaseTest.punchPolicy ?: error("sin politica")
        },
        api = object : PunchApiPort {
            override suspend fun requestLivenessChallenge() = error("unused")
            override suspend fun registerPunch(
                clientOperationId: String, punchType: PunchType, deviceTimeEpochMillis: Long,
                device: DeviceContext, proof: IdentityProof, location: LocationReading?, worksiteId: String?,
                origin: String, auditPhotoPath: String?,
            ): PunchReceipt {
                sent += Triple(clientOperationId, deviceTimeEpochMillis, auditPhotoPath)
                // An IOException such as an unresolved host is what the use case treats as a
                // failed send and queues.
                if (apiFails) throw java.io.IOException("Unable to resolve host")
                // The cancellation case checks that submit does not handle cancellation like a
                // network failure.
                if (apiCancelled) throw CancellationException("the person left the screen")
                return PunchReceipt(1001, "p-1", null, punchType, PunchStatus.VALID, "Obra Centro",
                    distanceMeters = 3.0, reviewReason = null, isDuplicate = false, isOffline = false)
            }
            override suspend fun grantBiometricConsent(employeeId: String, consentTextVersion: String) = error("unused")
            override suspend fun enrollFace(captures: List<FaceCapture>, consentId: String) = error("unused")
            override suspend fun verifyFace(capture: FaceCapture) = error("unused")
        },
        pending = object : PendingPunchPort {
            override suspend fun enqueue(punch: PendingPunch) { queued += punch }
            override suspend fun pending() = queued.toList()
            override suspend fun markSynced(localId: Long, receipt: PunchReceipt) = Unit
            override suspend fun count() = queued.size
        },
        sync = object : SyncSchedulerPort {
            // Records how many rows are queued at the moment the sync is requested.
            override fun scheduleSync() { syncsAfterQueued += queued.size }
        },
        clock = { 1_700_000_000_000L },
        monotonic = { 42L },
        newOperationId = { "op-${++nextOp}" },
    )

    /**
     * Casts the preflight failure to BlockedException; a preflight that succeeds leaves null, and
     * the cast then fails the test.
     */
    private suspend fun blockReason(permission: Boolean = true) =
        (useCase.preflight(permission).exceptionOrNull() as BlockedException).reason

    /**
     * Unwraps a successful preflight and rethrows its exception when it was blocked.
     */
    private suspend fun preflight() = useCase.preflight(true).getOrThrow()

    @Test
    fun preflightChecksRunInOrderAndTheFirstFailureNamesTheBlock() = runTest {
        // Every check starts out failing and one is fixed per step, so each assertion names the
        // next check in order: session before permission, permission before key state.
        currentEmployee = null
        keyState = DeviceKeyState.INVALIDATED
        assertEquals(PunchBlocked.NoSession, blockReason(permission = false))
        currentEmployee = employee
        assertEquals(PunchBlocked.MissingLocationPermission, blockReason(permission = false))

        val byKeyState = mapOf(
            DeviceKeyState.PENDING_APPROVAL to PunchBlocked.DeviceNotApproved,
            DeviceKeyState.MISSING to PunchBlocked.DeviceKeyMissing,
            DeviceKeyState.INVALIDATED to PunchBlocked.DeviceKeyInvalidated,
            DeviceKeyState.NO_BIOMETRICS to PunchBlocked.NoBiometrics,
        )
        // A mock app stays on during the loop, so each key state must be reported ahead of
        // MockLocationDetected.
        mockApp = true
        byKeyState.forEach { (state, reason) -> keyState = state; assertEquals(reason, blockReason()) }

        keyState = DeviceKeyState.READY
        // The policy is already missing, yet MockLocationDetected still wins, so the mock check
        // runs before the policy is loaded.
        punchPolicy = null
        assertEquals(PunchBlocked.MockLocationDetected, blockReason())
        assertEquals("no location is read while a mock app is on", 0, locationReads)

        mockApp = false
        assertEquals(PunchBlocked.NoPolicyOffline, blockReason())
        punchPolicy = policy()
        // A valid policy with no reading from the port gives LocationUnavailable.
        location = null
        assertEquals(PunchBlocked.LocationUnavailable, blockReason())
        location = reading(19.4426)
        // At 19.4426, about 1.1 km away and with off-site not allowed, the block carries that
        // distance and the 100 m fence radius.
        assertEquals(PunchBlocked.OutsideGeofence(GeofenceEvaluator.distanceMeters(19.4426, -99.1332, 19.4326, -99.1332), 100),
            blockReason())
    }

    @Test
    fun eachGeofenceVerdictShapesThePreflight() = runTest {
        // At the site centre with 5 m accuracy nothing needs review; the result takes op-1 and the
        // fixed clock time.
        val onSite = preflight()
        assertEquals("ws-centro", onSite.worksiteId)
        assertEquals("op-1", onSite.operationId)
        assertEquals(1_700_000_000_000L, onSite.deviceTimeMillis)
        assertFalse(onSite.imprecise || onSite.offsite || onSite.willBeReviewed)
        assertNull(onSite.reviewNote)

        // At 19.4330, about 44 m from the centre, 80 m accuracy reaches past the 100 m fence, so
        // the site is kept but the punch is marked imprecise and goes to review.
        location = reading(19.4330, accuracy = 80f)
        val imprecise = preflight()
        assertEquals("ws-centro", imprecise.worksiteId)
        assertTrue(imprecise.imprecise && imprecise.willBeReviewed)

        location = reading(19.4336)
        val ring = preflight()
        assertEquals(111.2, ring.nearestDistanceMeters!!, 0.1)
        assertEquals("ws-centro", ring.worksiteId)
        assertEquals("Obra Centro", ring.nearestName)
        assertTrue(ring.willBeReviewed && !ring.offsite)
        // The note rounds the 111.2 m distance to whole metres.
        assertEquals("Estas a 111 m de Obra Centro. Se registra y la revisa RH.", ring.reviewNote)

        // With off-site allowed and the reading about 1112 m away, there is no worksite id, but
        // the nearest site's name and distance are still given and the reading is passed through.
        punchPolicy = policy(offsite = true)
        location = reading(19.4426)
        val away = preflight()
        assertTrue(away.offsite && away.willBeReviewed)
        assertNull(away.worksiteId)
        assertEquals("Obra Centro", away.nearestName)
        assertEquals(1112.0, away.nearestDistanceMeters!!, 1.0)
        assertEquals(location, away.reading)
    }

    @Test
    fun theScheduleWindowAddsItsNoteOnlyWhenEnforced() = runTest {
        // An OUTSIDE window with both times puts them in the note, and the note alone sends an
        // on-site punch to review.
        punchPolicy = policy(ScheduleWindow(ScheduleVerdict.OUTSIDE, "08:00", "17:00", null))
        val late = preflight()
        assertEquals("Estas fuera del horario de tu turno (de 08:00 a 17:00). Se registra y la revisa RH.", late.reviewNote)
        assertTrue("a schedule note sends an on-site punch to review", late.willBeReviewed)

        // Without start and end times the note leaves out the hours; the shift name does not
        // appear in either form.
        punchPolicy = policy(ScheduleWindow(ScheduleVerdict.OUTSIDE, null, null, "Matutino"))
        assertEquals("Estas fuera de tu horario. Se registra y la revisa RH.", preflight().reviewNote)

        punchPolicy = policy(ScheduleWindow(ScheduleVerdict.UNSCHEDULED, null, null, null))
        // Inside the review ring, the UNSCHEDULED note takes the place of the distance note.
        location = reading(19.4336)
        assertEquals("the schedule note replaces the ring's distance note",
            "Hoy no tienes turno asignado. Se registra y la revisa RH.", preflight().reviewNote)

        // With enforce off, an OUTSIDE window adds no note and the on-site punch is not reviewed.
        punchPolicy = policy(ScheduleWindow(ScheduleVerdict.OUTSIDE, "08:00", "17:00", "Matutino"), enforce = false)
        location = reading(19.4326)
        val notEnforced = preflight()
        assertNull(notEnforced.reviewNote)
        assertFalse(notEnforced.willBeReviewed)
    }

    @Test
    fun submitSendsOnlineAndBlocksAnOffsitePunchWithoutPhoto() = runTest {
        val proof = IdentityProof.DeviceBiometric("c2ln", "payload")
        punchPolicy = policy(offsite = true)
        location = reading(19.4426)
        val away = preflight()
        // An off-site punch without an audit photo is blocked before any send, queue entry or
        // sync.
        assertEquals(Outcome.Blocked(PunchBlocked.OffsiteNeedsPhoto), useCase.submit(away, PunchType.IN, proof))
        assertTrue(sent.isEmpty() && queued.isEmpty() && syncsAfterQueued.isEmpty())

        // The same preflight result, now with a photo path, is sent using its op-1 id and device
        // time.
        val done = useCase.submit(away, PunchType.IN, proof, auditPhotoPath = "emp-1/op-1.jpg") as Outcome.Done
        assertEquals(Triple("op-1", 1_700_000_000_000L, "emp-1/op-1.jpg"), sent.single())
        assertEquals(1001L, done.receipt.folio)

        location = reading(19.4330, accuracy = 80f)
        // An imprecise on-site punch that sends successfully comes back as Warned, carrying the
        // imprecise warning and the receipt.
        val warned = useCase.submit(preflight(), PunchType.OUT, proof) as Outcome.Warned
        assertEquals(RegisterPunchUseCase.WARNING_IMPRECISE, warned.warning)
        assertEquals(PunchType.OUT, warned.receipt.punchType)
        assertTrue(queued.isEmpty() && syncsAfterQueued.isEmpty())
    }

    @Test
    fun aFailedSendIsQueuedWithTheSameOperationAndItsProofThenSynced() = runTest {
        // Every send fails from here on, so each submit falls back to the pending queue.
        apiFails = true
        location = reading(19.4330, accuracy = 80f)
        val pre = preflight()
        val outcome = useCase.submit(pre, PunchType.IN, IdentityProof.DeviceBiometric("c2ln", "v2|op-1"))
        // Despite the failure the outcome is Done, with a local receipt: pending sync, offline, no
        // folio, and REASON_OFFLINE as the review reason.
        val receipt = (outcome as Outcome.Done).receipt
        assertEquals(PunchStatus.PENDING_SYNC, receipt.status)
        assertTrue(receipt.isOffline)
        assertNull(receipt.folio)
        assertEquals(RegisterPunchUseCase.REASON_OFFLINE, receipt.reviewReason)

        val signed = queued.single()
        // The single send attempt used the preflight's operation id, and the stored row reuses
        // that same id.
        assertEquals(listOf(pre.operationId), sent.map { it.first })
        assertEquals(pre.operationId, signed.clientOperationId)
        assertEquals(listOf("emp-1", "ws-centro", "dev-7", "device_biometric"),
            listOf(signed.employeeId, signed.worksiteId, signed.deviceId, signed.verificationMethod))
        // Device time and monotonic counter come from the fixed lambdas; latitude and accuracy
        // come from the reading.
        assertEquals(listOf<Any?>(1_700_000_000_000L, 42L, 19.4330, 80f),
            listOf(signed.deviceTimeEpochMillis, signed.monotonicCounter, signed.latitude, signed.accuracyMeters))
        assertEquals("c2ln" to "v2|op-1", signed.signatureBase64 to signed.signedPayload)
        // A device biometric proof stores its signature and payload but no embedding, and liveness
        // counts as not passed.
        assertNull(signed.embedding)
        assertFalse(signed.livenessPassed)

        val capture = FaceCapture(floatArrayOf(0.1f, 0.2f), "facenet-128", 0.9f, 0.8f)
        // A face proof fills the challenge, liveness, embedding and score fields from the capture;
        // this second submit gets op-2.
        useCase.submit(preflight(), PunchType.OUT, IdentityProof.Face(capture, "ch-9", true, "ZmFjZQ==", "v2|op-2"))
        val face = queued[1]
        assertEquals("op-2", face.clientOperationId)
        assertEquals("face", face.verificationMethod)
        assertEquals("ZmFjZQ==" to "v2|op-2", face.signatureBase64 to face.signedPayload)
        assertEquals(listOf<Any?>("ch-9", true, "facenet-128", 0.9f, 0.8f),
            listOf(face.challengeId, face.livenessPassed, face.embeddingVersion, face.qualityScore, face.padScore))
        assertTrue(capture.embedding.contentEquals(face.embedding))
        assertEquals("a sync is asked for after each row is stored", listOf(1, 2), syncsAfterQueued)

        // Cancelled during the call: the cancellation goes on and nothing is queued.
        apiFails = false
        apiCancelled = true
        val cancelled = runCatching { useCase.submit(preflight(), PunchType.IN, IdentityProof.DeviceBiometric("c2ln", "v2|op-3")) }
        assertTrue(cancelled.exceptionOrNull() is CancellationException)
        // The queue still holds only the two rows from the failed sends.
        assertEquals(2, queued.size)
    }
}
