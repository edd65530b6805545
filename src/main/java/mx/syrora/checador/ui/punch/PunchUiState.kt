package mx.syrora.checador.ui.punch

import mx.syrora.checador.domain.model.PunchBlocked
import mx.syrora.checador.domain.model.PunchReceipt

/** UI state of the punch flow. */
data class PunchUiState(
    val phase: Phase = Phase.Preflight,
    val message: String = "Verificando ubicacion y dispositivo…",
    val blocked: PunchBlocked? = null,
    /** Non-fatal warning shown alongside the punch result. */
    val warning: String? = null,
    /** Present once the punch is recorded. */
    val receipt: PunchReceipt? = null,
    val needsKeyRegistration: Boolean = false,
    val needsEnroll: Boolean = false,
    /** True when the punch was made away from a known site. */
    val offsite: Boolean = false,
    /** Nearest site name + distance, populated when offsite. */
    val nearestName: String? = null,
    val nearestDistanceMeters: Double? = null,
    /** Path of the captured face photo, if any. */
    val photoPath: String? = null,
    /** Guided instruction shown in [Phase.FaceScan]. */
    val faceInstruction: String = "",
    val faceError: String? = null,
    /** True while a frame is being analyzed. */
    val recognizing: Boolean = false,
) {
    /**
     * Phases of the punch flow. A fresh state starts in Preflight, which matches the default
     * message about verifying location and device.
     */
    enum class Phase {
        Preflight,
        AwaitingBiometric,
        FaceScan,
        AlternatePhoto,
        Submitting,
        Done,
        Blocked,
    }
}
