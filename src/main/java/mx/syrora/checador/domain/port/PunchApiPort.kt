/*
 * Declares the backend calls: a liveness challenge, punch registration, biometric consent and
 * enrollment, and online face verification. The first two are declared to throw ApiException on
 * failure, while consent, enrollment and verification report failure through a Result instead.
 */
package mx.syrora.checador.domain.port

import mx.syrora.checador.data.remote.ApiException
import mx.syrora.checador.domain.model.DeviceContext
import mx.syrora.checador.domain.model.FaceCapture
import mx.syrora.checador.domain.model.IdentityProof
import mx.syrora.checador.domain.model.LivenessChallenge
import mx.syrora.checador.domain.model.LocationReading
import mx.syrora.checador.domain.model.PunchReceipt
import mx.syrora.checador.domain.model.PunchType

/** Cliente de la API del backend. */
interface PunchApiPort {
    /** Pide al servidor un desafío para la prueba de vida activa. */
    @Throws(ApiException::class)
    suspend fun requestLivenessChallenge(): LivenessChallenge
    /**
     * Its parameters mirror the fields a PendingPunch stores, such as clientOperationId,
     * deviceTimeEpochMillis, worksiteId and auditPhotoPath.
     */
    @Throws(ApiException::class)
    suspend fun registerPunch(
        clientOperationId: String,
        punchType: PunchType,
        deviceTimeEpochMillis: Long,
        device: DeviceContext,
        proof: IdentityProof,
        location: LocationReading?,
        worksiteId: String?,
        origin: String,
        auditPhotoPath: String?,
    ): PunchReceipt
    /**
     * Yields a String, the same type as the consentId that enrollFace takes.
     */
    suspend fun grantBiometricConsent(employeeId: String, consentTextVersion: String): Result<String>
    suspend fun enrollFace(captures: List<FaceCapture>, consentId: String): Result<Unit>
    /** Verifica el rostro en línea. */
    suspend fun verifyFace(capture: FaceCapture): Result<FaceVerdict>
}
