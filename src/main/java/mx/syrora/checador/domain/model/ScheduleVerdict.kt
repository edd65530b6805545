package mx.syrora.checador.domain.model

/**
 * Veredicto de la ventana de horario respecto a AHORA.
 */
enum class ScheduleVerdict(val wire: String) {
    INSIDE("inside"),
    OUTSIDE("outside"),
    UNSCHEDULED("unscheduled"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Null or unrecognised wire values both resolve to UNKNOWN, never throwing.
         */
        fun from(wire: String?): ScheduleVerdict = entries.firstOrNull { it.wire == wire } ?: UNKNOWN
    }
}
