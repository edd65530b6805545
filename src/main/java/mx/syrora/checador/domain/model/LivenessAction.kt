package mx.syrora.checador.domain.model

/**
 * Actions a liveness challenge can ask for, with their wire names.
 */
public enum class LivenessAction(public val wire: String) {
    TURN_LEFT("turn_left"),
    TURN_RIGHT("turn_right"),
    BLINK_TWICE("blink_twice"),
    SMILE("smile"),
    MOVE_CLOSER("move_closer"),
    ;

    public companion object {
        /**
         * Exact, case-sensitive match on wire; unknown or differently cased names give null
         * instead of throwing.
         */
        public fun from(wire: String): LivenessAction? = entries.firstOrNull { it.wire == wire }
    }
}
