package mx.syrora.checador.ui.home

import mx.syrora.checador.domain.model.Employee
import mx.syrora.checador.domain.port.DeviceKeyState

/**
 * Defaults describe the screen before anything loads: loading is true, no employee, zero pending,
 * key state MISSING.
 */
data class HomeUiState(
    val employee: Employee? = null,
    val pendingCount: Int = 0,
    val keyState: DeviceKeyState = DeviceKeyState.MISSING,
    val loading: Boolean = true,
    val signedOut: Boolean = false,
    /** Nombre del sitio de trabajo. */
    val worksiteName: String? = null,
    /** Línea legible de la jornada. */
    val shiftText: String? = null,
    /** Mensaje de error de la llave del dispositivo. */
    val keyError: String? = null,
)
