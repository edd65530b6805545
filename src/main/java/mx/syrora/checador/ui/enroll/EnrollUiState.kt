/*
 * Immutable enrollment screen state; defaults describe a fresh screen with nothing captured yet.
 */
package mx.syrora.checador.ui.enroll

data class EnrollUiState(
    val consentAccepted: Boolean = false,
    val capturesTaken: Int = 0,
    val engineAvailable: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    val done: Boolean = false,
)
