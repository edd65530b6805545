package mx.syrora.checador.domain.model

/**
 * Reasons the punch button can be blocked for THIS kiosko/jornada.
 */
sealed interface PunchBlocked {
    /** No kiosko session yet. */
    data object NoSession : PunchBlocked

    /** Device not approved. */
    data object DeviceNotApproved : PunchBlocked

    /**
     * The per-install signing key was invalidated, so the jornada cannot be signed.
     * Kept DISTINCT from [DeviceNotApproved].
     */
    data object DeviceKeyInvalidated : PunchBlocked

    /**
     * The per-install signing key is MISSING, so punching cannot sign.
     * Distinct from [DeviceKeyInvalidated].
     */
    data object DeviceKeyMissing : PunchBlocked

    /** The face SDK could not be loaded. */
    data object FaceSdkUnavailable : PunchBlocked

    /** This device cannot do biometrics at all. */
    data object NoBiometrics : PunchBlocked

    /** This employee has no enrolled biometric template. */
    data object NotEnrolled : PunchBlocked

    /** Camera permission not granted. */
    data object MissingCameraPermission : PunchBlocked

    /** Location permission not granted. */
    data object MissingLocationPermission : PunchBlocked

    /** Location services off / no fix. */
    data object LocationUnavailable : PunchBlocked

    /** No policy loaded for this sede. */
    data object NoPolicyOffline : PunchBlocked

    /** Outside scheduled hours, with the shift details. */
    data class OutsideScheduleWindow(val shiftName: String?, val startsAt: String?, val endsAt: String?) : PunchBlocked

    /** The offsite record needs a photo. */
    data object OffsiteNeedsPhoto : PunchBlocked

    /** Outside the geofence, with the distance and the sede radius. */
    data class OutsideGeofence(val distanceMeters: Double, val radiusMeters: Int) : PunchBlocked

    /** An offsite record is not allowed; carries the distance to the nearest location and its name. */
    data class OffsiteNotAllowed(val distanceMeters: Double?, val nearestName: String?) : PunchBlocked

    /** GPS accuracy worse than the sede radius. */
    data class PoorAccuracy(val accuracyMeters: Float, val radiusMeters: Int) : PunchBlocked

    /** A mock location was detected. */
    data object MockLocationDetected : PunchBlocked

    /** The device integrity self-check failed. */
    data object DeviceIntegrityFailed : PunchBlocked
}
