package mx.syrora.checador.domain.model

/** A worker. No biometric data is held in this model. */
data class Employee(
    val id: String,
    val employeeNumber: String,
    val firstName: String,
    val lastName: String,
    val position: String?,
    val defaultWorksiteId: String?,
    val geofenceExempt: Boolean,
    val isEnrolled: Boolean,
) {
    /**
     * Joined with one space: an empty lastName leaves a trailing space, e.g. "Ana" and "" give
     * "Ana ".
     */
    val fullName: String get() = "$firstName $lastName"
}
