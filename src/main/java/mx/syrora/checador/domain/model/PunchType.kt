package mx.syrora.checador.domain.model

/** Tipo de fichaje — wire en inglés. */
enum class PunchType(val wire: String) {
    IN("in"),
    OUT("out"),
    BREAK_START("break_start"),
    BREAK_END("break_end");

    companion object {
        /**
         * Throws NoSuchElementException on an unknown wire value; there is no fallback.
         */
        fun from(wire: String): PunchType = entries.first { it.wire == wire }
    }
}
