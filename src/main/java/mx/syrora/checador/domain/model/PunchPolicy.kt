package mx.syrora.checador.domain.model

/**
 * Política de fichaje del empleado. El empleado tiene **varias** sedes.
 */
data class PunchPolicy(
    val employeeId: String,
    val worksites: List<Worksite>,
    /** El empleado puede fichar fuera de una sede. */
    val offsiteAllowed: Boolean,
    /** La empresa permite fichar fuera de sede. */
    val companyAllowsOffsite: Boolean,
    /** El fichaje fuera de sede exige foto. */
    val offsiteRequiresPhoto: Boolean,
    /** El control de ventana de horario está ON. */
    val enforceScheduleWindow: Boolean,
    /** Veredicto de la ventana de horario. */
    val window: ScheduleWindow,
) {
    /**
     * Most restrictive fallback: both offsite flags are off, while offsite photo and
     * schedule-window enforcement stay on, so no check is relaxed. The window carries no shift
     * name or times, and the employee id is left blank.
     */
    companion object {
        /** Sin sedes, sin fichaje fuera de sede y ventana UNKNOWN. */
        val CERRADA = PunchPolicy(
            employeeId = "", worksites = emptyList(), offsiteAllowed = false,
            companyAllowsOffsite = false, offsiteRequiresPhoto = true,
            enforceScheduleWindow = true, window = ScheduleWindow(ScheduleVerdict.UNKNOWN, null, null, null),
        )
    }
}
