package mx.syrora.checador.domain.usecase

import mx.syrora.checador.domain.model.LivenessAction
import mx.syrora.checador.domain.model.LivenessChallenge

/**
 * Liveness sequence state machine.
 *
 * The caller feeds one abstract [FaceSignals] snapshot per frame; this class decides when
 * each action in the [LivenessChallenge] is satisfied. Keeping the state machine
 * abstract (plain data in, plain states out) means every transition is JVM-testable.
 *
 * Invariants:
 * - Actions complete strictly in challenge order; there is no way to skip ahead.
 * - The cursor only ever advances, one action per satisfying frame.
 * - TTL expiry and "more than one face" are terminal failures, checked before any detection.
 * - A frame without a face never fails anything; the state simply waits. Only [onFaceLost]
 *   is terminal ([Reason.FACE_LOST]).
 * - Terminal states ([State.Passed]/[State.Failed]) are sticky.
 */
class LivenessStateMachine(
    private val challenge: LivenessChallenge,
    private val startedAtMillis: Long,
    private val ttlMillis: Long = 20_000L,
) {
    enum class Reason { EXPIRED, FACE_LOST, TOO_MANY_FACES }

    sealed interface State {
        data class AwaitingAction(
            val action: LivenessAction,
            val index: Int,
            val total: Int,
        ) : State

        data object Passed : State
        data class Failed(val reason: Reason) : State
    }

    private var cursor = 0
    private var terminal: State? = null

    // MOVE_CLOSER baseline: width ratio captured at the first frame of the current action.
    private var baselineWidthRatio: Float? = null

    // BLINK_TWICE progress: complete closed->open cycles seen so far.
    private var blinkCount = 0
    private var blinkPhase: BlinkPhase = BlinkPhase.WAITING_CLOSED

    private enum class BlinkPhase { WAITING_CLOSED, WAITING_OPEN }

    /**
     * An empty challenge, or a cursor past the last action, reads as Passed.
     */
    val state: State
        get() = terminal ?: challenge.actions.getOrNull(cursor)?.let {
            State.AwaitingAction(it, cursor, challenge.actions.size)
        } ?: State.Passed

    fun onFrame(signals: FaceSignals, faceCount: Int): State {
        terminal?.let { return it }

        // Expiry is checked before face count, so an expired session fails even on a faceless
        // frame. The test is strict: started at 1000 with the default TTL, a frame at 21000 still
        // runs and one at 21001 fails.
        if (signals.timestampMillis - startedAtMillis > ttlMillis) {
            terminal = State.Failed(Reason.EXPIRED)
            return state
        }
        // Returning here leaves blink progress and the width baseline untouched, so a frame
        // without a face does not restart the action.
        if (faceCount == 0) {
            // No face this frame: keep waiting instead of failing.
            return state
        }
        if (faceCount > 1) {
            terminal = State.Failed(Reason.TOO_MANY_FACES)
            return state
        }

        val action = challenge.actions.getOrNull(cursor)
            ?: return State.Passed.also { terminal = it }
        // The baseline comes from the first one-face frame of each action and is cleared on
        // advance. With a baseline of 0.4, MOVE_CLOSER needs a ratio of at least 0.5.
        if (baselineWidthRatio == null) baselineWidthRatio = signals.faceWidthRatio

        val satisfied = when (action) {
            LivenessAction.TURN_LEFT -> signals.headEulerY <= -TURN_DEGREES
            LivenessAction.TURN_RIGHT -> signals.headEulerY >= TURN_DEGREES
            // A missing smile probability counts as zero, so such frames never satisfy SMILE.
            LivenessAction.SMILE -> (signals.smilingProbability ?: 0f) >= SMILE_PROB
            LivenessAction.MOVE_CLOSER -> {
                val baseline = baselineWidthRatio ?: signals.faceWidthRatio
                signals.faceWidthRatio >= baseline * MOVE_CLOSER_FACTOR
            }
            LivenessAction.BLINK_TWICE -> advanceBlink(signals)
        }

        if (satisfied) {
            // At most one action advances per frame, so the next action is judged from the
            // following frame on.
            cursor += 1
            // Action transitions reset per-action scratch state so a half-finished blink from
            // frame jitter cannot leak into a later BLINK_TWICE.
            blinkPhase = BlinkPhase.WAITING_CLOSED
            blinkCount = 0
            baselineWidthRatio = null
            if (cursor >= challenge.actions.size) {
                terminal = State.Passed
                return state
            }
        }
        return state
    }

    private fun advanceBlink(signals: FaceSignals): Boolean {
        val left = signals.leftEyeOpenProbability
        val right = signals.rightEyeOpenProbability
        if (left == null || right == null) return false // eyes not classifiable this frame

        // Probabilities between 0.25 and 0.7 are neither closed nor open and leave the phase
        // unchanged.
        val eyesClosed = left <= EYE_CLOSED_PROB && right <= EYE_CLOSED_PROB
        val eyesOpen = left >= EYE_OPEN_PROB && right >= EYE_OPEN_PROB

        when (blinkPhase) {
            BlinkPhase.WAITING_CLOSED -> {
                if (eyesClosed) blinkPhase = BlinkPhase.WAITING_OPEN
            }
            BlinkPhase.WAITING_OPEN -> {
                if (eyesOpen) {
                    blinkCount += 1
                    blinkPhase = BlinkPhase.WAITING_CLOSED
                }
            }
        }
        // A blink counts only once the eyes reopen, so the second closed-to-open cycle completes
        // the action.
        return blinkCount >= BLINKS_REQUIRED
    }

    fun onFaceLost() {
        // Later calls, including after Passed, leave the terminal state unchanged.
        if (terminal == null) {
            terminal = State.Failed(Reason.FACE_LOST)
        }
    }

    companion object {
        const val BLINKS_REQUIRED = 2

        // Hysteresis gaps (open >> closed) keep frame noise around a threshold from flipping the
        // blink phase twice for a single blink.
        const val EYE_CLOSED_PROB = 0.25f
        const val EYE_OPEN_PROB = 0.7f

        /** Face must grow to this multiple of its width at the start of the action to count as closer. */
        const val MOVE_CLOSER_FACTOR = 1.25f

        const val SMILE_PROB = 0.7f

        /** Degrees of head yaw treated as a deliberate (not drift) left/right turn. */
        const val TURN_DEGREES = 25f
    }
}
