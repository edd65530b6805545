package mx.syrora.checador

import kotlinx.datetime.Instant
import mx.syrora.checador.data.biometric.MlKitFaceAnalyzer
import mx.syrora.checador.domain.model.LivenessAction
import mx.syrora.checador.domain.model.LivenessAction.BLINK_TWICE
import mx.syrora.checador.domain.model.LivenessAction.MOVE_CLOSER
import mx.syrora.checador.domain.model.LivenessAction.SMILE
import mx.syrora.checador.domain.model.LivenessAction.TURN_LEFT
import mx.syrora.checador.domain.model.LivenessAction.TURN_RIGHT
import mx.syrora.checador.domain.model.LivenessChallenge
import mx.syrora.checador.domain.usecase.FaceSignals
import mx.syrora.checador.domain.usecase.LivenessStateMachine
import mx.syrora.checador.domain.usecase.LivenessStateMachine.Reason
import mx.syrora.checador.domain.usecase.LivenessStateMachine.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The liveness rules of the face punch and the framing rule of the frame analyzer, on plain data. */
class LivenessAndFramingTest {

    private fun machine(vararg actions: LivenessAction) =
        LivenessStateMachine(LivenessChallenge("c", actions.toList(), Instant.fromEpochMilliseconds(0)), startedAtMillis = 1_000)

    private fun face(
        yaw: Float = 0f, leftEye: Float? = 0.9f, rightEye: Float? = 0.9f, smile: Float? = 0f,
        width: Float = 0.4f, at: Long = 2_000,
    ) = FaceSignals(yaw, leftEye, rightEye, smile, width, at)

    private fun LivenessStateMachine.index(signals: FaceSignals, faces: Int = 1) =
        (onFrame(signals, faces) as? State.AwaitingAction)?.index

    @Test
    fun actionsPassInOrderOneAFrameAtTheirThresholdsAndPassedSticks() {
        val m = machine(TURN_LEFT, TURN_RIGHT, SMILE)
        assertEquals(0, m.index(face(yaw = 40f, smile = 1f)))          // later actions don't count yet
        assertEquals(0, m.index(face(yaw = -24.9f)))
        assertEquals(1, m.index(face(yaw = -25f, smile = 1f)))         // one action per frame
        assertEquals(1, m.index(face(yaw = 24.9f)))
        assertEquals(2, m.index(face(yaw = 25f)))
        assertEquals(2, m.index(face(smile = null)))
        assertEquals(2, m.index(face(smile = 0.69f)))
        assertEquals(State.Passed, m.onFrame(face(smile = 0.7f), 1))
        m.onFaceLost()
        assertEquals(State.Passed, m.onFrame(face(), 2))
    }

    @Test
    fun expiryTooManyFacesAndALostFaceFailForGoodWhileAFacelessFrameOnlyWaits() {
        val expiring = machine(SMILE)
        assertEquals(0, expiring.index(face(at = 21_000), faces = 0))
        assertEquals(State.Failed(Reason.EXPIRED), expiring.onFrame(face(at = 21_001), 0))
        assertEquals(State.Failed(Reason.EXPIRED), expiring.onFrame(face(smile = 1f), 1))

        val crowded = machine(SMILE)
        assertEquals(State.Failed(Reason.TOO_MANY_FACES), crowded.onFrame(face(smile = 1f), 2))
        assertEquals(State.Failed(Reason.TOO_MANY_FACES), crowded.onFrame(face(smile = 1f), 1))

        val lost = machine(SMILE)
        lost.onFaceLost()
        assertEquals(State.Failed(Reason.FACE_LOST), lost.onFrame(face(smile = 1f), 1))
    }

    @Test
    fun moveCloserIsMeasuredFromTheFirstFrameOfItsOwnAction() {
        val m = machine(TURN_LEFT, MOVE_CLOSER)
        assertEquals(0, m.index(face(width = 0.2f)))
        assertEquals(1, m.index(face(yaw = -30f, width = 0.2f)))
        assertEquals(1, m.index(face(width = 0.4f)))                   // this action's baseline
        assertEquals(1, m.index(face(width = 0.9f), faces = 0))        // no face: baseline kept
        assertEquals(1, m.index(face(width = 0.49f)))
        assertEquals(State.Passed, m.onFrame(face(width = 0.5f), 1))   // 0.4 × 1.25
    }

    @Test
    fun blinksCountOnlyFullClosedThenOpenCyclesOfBothEyesAndStartAgainForTheNextAction() {
        val m = machine(BLINK_TWICE, BLINK_TWICE)
        fun eyes(left: Float?, right: Float? = left) = m.index(face(leftEye = left, rightEye = right))
        eyes(0.25f); eyes(0.5f)                          // closed at 0.25; 0.5 is neither
        assertEquals(0, eyes(0.7f))                      // first blink: open at 0.7
        eyes(0.1f, 0.9f)                                 // one eye shut is no blink
        assertEquals(0, eyes(0.7f))
        eyes(0.1f); eyes(null, 0.9f)                     // unclassified eyes change nothing
        assertEquals(0, eyes(0.69f))
        assertEquals(1, eyes(0.7f))                      // second blink
        assertEquals(1, eyes(0.9f))                      // the next action counts from zero
        eyes(0.1f); eyes(0.9f); eyes(0.1f)
        assertEquals(State.Passed, m.onFrame(face(), 1))
    }

    @Test
    fun aFaceIsWellFramedAloneWithinTheWidthLimitsInclusiveAndTheYawLimitStrict() {
        val analyzer = MlKitFaceAnalyzer()
        fun framed(width: Float = 0.5f, yaw: Float = 0f, faces: Int = 1) =
            analyzer.isWellFramed(MlKitFaceAnalyzer.Frame(face(yaw = yaw, width = width), faces, width))
        assertTrue(framed(width = 0.30f) && framed(width = 0.85f) && framed(yaw = 14.9f) && framed(yaw = -14.9f))
        assertFalse(framed(width = 0.29f) || framed(width = 0.86f) || framed(yaw = 15f) || framed(yaw = -15f))
        assertFalse(framed(faces = 2) || analyzer.isWellFramed(MlKitFaceAnalyzer.Frame(null, 0, 0f)))
    }
}
