/*
 * Decodes an employee's punch policy from JSON, mapping snake_case keys and nesting a schedule
 * window and a worksite list.
 */
package mx.syrora.checador.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to defaults: offsite disallowed, photo required, schedule window enforced.
 */
@Serializable
data class PunchPolicyDto(
    @SerialName("employee_id") val employeeId: String = "",
    @SerialName("offsite_allowed") val offsiteAllowed: Boolean = false,
    @SerialName("company_allows_offsite") val companyAllowsOffsite: Boolean = false,
    @SerialName("offsite_requires_photo") val offsiteRequiresPhoto: Boolean = true,
    @SerialName("enforce_schedule_window") val enforceScheduleWindow: Boolean = true,
    val window: ScheduleWindowDto = ScheduleWindowDto(),
    val worksites: List<WorksiteDto> = emptyList()
)
