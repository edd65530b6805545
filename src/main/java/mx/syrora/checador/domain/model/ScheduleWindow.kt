package mx.syrora.checador.domain.model

/**
 * La ventana de horario del empleado —[verdict] respecto a ahora + el turno ([startsAt]/
 * [endsAt], [shiftName]).
 */
data class ScheduleWindow(
    val verdict: ScheduleVerdict,
    val startsAt: String?,
    val endsAt: String?,
    val shiftName: String?,
)
