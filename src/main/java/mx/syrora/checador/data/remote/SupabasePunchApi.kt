/*
 * Implements the punch API port by posting JSON through the shared Supabase HTTP client, mostly to
 * edge functions and once to a REST table, and maps domain models to request DTOs and response
 * DTOs back to domain values. The challenge request and punch registration throw when a response
 * fails its orThrow check, while enrollment, consent and face verification run inside runCatching
 * and report any failure as a Result. A face proof carries a challengeId of the kind the challenge
 * call returns. Successful enrollment also updates the TokenStore.
 */
package mx.syrora.checador.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.datetime.Instant

import mx.syrora.checador.data.local.TokenStore
import mx.syrora.checador.domain.model.DeviceContext
import mx.syrora.checador.domain.model.FaceCapture
import mx.syrora.checador.domain.model.IdentityProof
import mx.syrora.checador.domain.model.LivenessAction
import mx.syrora.checador.domain.model.LivenessChallenge
import mx.syrora.checador.domain.model.LocationReading
import mx.syrora.checador.domain.model.PunchReceipt
import mx.syrora.checador.domain.model.PunchStatus
import mx.syrora.checador.domain.model.PunchType
import mx.syrora.checador.domain.port.FaceVerdict
import mx.syrora.checador.domain.port.PunchApiPort

/** Implementación del puerto de checadas sobre Supabase. */
@Singleton
class SupabasePunchApi @Inject constructor(
    private val http: SupabaseHttp,
    private val tokens: TokenStore,
) : PunchApiPort {

    override suspend fun requestLivenessChallenge(): LivenessChallenge {
        val response = http.client.post(http.functionUrl("liveness_challenge")) {
            contentType(ContentType.Application.Json)
            // The request carries no fields, only an empty JSON object.
            setBody("{}")
        }.orThrow("reto de vida")
        val dto: ChallengeDto = response.body()
        // The action list is split on commas and each token is trimmed, so " blink ,nod" yields
        // "blink" and "nod"; any token that LivenessAction.from maps to null is dropped, so the
        // list can end up empty. Instant.parse throws if expiresAt is not an ISO-8601 instant.
        return LivenessChallenge(
            challengeId = dto.challengeId,
            actions = dto.challenge.split(",")
                .mapNotNull { LivenessAction.from(it.trim()) },
            expiresAt = Instant.parse(dto.expiresAt),
        )
    }

    override suspend fun registerPunch(
        clientOperationId: String,
        punchType: PunchType,
        deviceTimeEpochMillis: Long,
        device: DeviceContext,
        proof: IdentityProof,
        location: LocationReading?,
        worksiteId: String?,
        origin: String,
        auditPhotoPath: String?,
    ): PunchReceipt {
        // Holds the fields common to every proof type. The device time is sent as an ISO-8601 UTC
        // string, so 0 millis becomes "1970-01-01T00:00:00Z". Without a location reading, the
        // coordinates and accuracy are null and mockLocation is false.
        val base = PunchRequestDto(
            clientOperationId = clientOperationId,
            punchType = punchType.wire,
            deviceTime = Instant.fromEpochMilliseconds(deviceTimeEpochMillis).toString(),
            deviceId = device.deviceId,
            verificationMethod = proof.wireMethod,
            worksiteId = worksiteId,
            latitude = location?.latitude,
            longitude = location?.longitude,
            gpsAccuracyMeters = location?.accuracyMeters,
            mockLocation = location?.isMock ?: false,
            integrityToken = device.integrityToken,
            integrityLevel = device.integrityLevel.wire,
            origin = origin,
            auditPhotoPath = auditPhotoPath,
        )

        // The when has one branch per proof subtype, and each copy fills only that proof's fields
        // on top of base. The embedding array is turned into a List before serialization.
        val request = when (proof) {
            is IdentityProof.DeviceBiometric -> base.copy(
                signature = proof.signatureBase64,
                signedPayload = proof.signedPayload,
            )
            is IdentityProof.Face -> base.copy(
                challengeId = proof.challengeId,
                embedding = proof.capture.embedding.toList(),
                embeddingVersion = proof.capture.embeddingVersion,
                padScore = proof.capture.padScore,
                livenessPassed = proof.livenessPassed,
                signature = proof.deviceSignatureBase64,
                signedPayload = proof.deviceSignedPayload,
            )
            is IdentityProof.SupervisorPin -> base.copy(supervisorId = proof.supervisorId)
        }

        val response = http.client.post(http.functionUrl("punch_register")) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.orThrow("registro de checada")
        val dto: PunchResponseDto = response.body()

        // Missing response fields fall back: punchType to the requested type and status to
        // "pending_review". reviewReason takes the first non-null of the general, signature and
        // face reasons. isOffline is false because the receipt comes from a server reply.
        return PunchReceipt(
            folio = dto.folio,
            punchId = dto.punchId,
            serverTime = dto.serverTime?.let { Instant.parse(it) },
            punchType = dto.punchType?.let { PunchType.from(it) } ?: punchType,
            status = PunchStatus.from(dto.status ?: "pending_review"),
            worksiteName = dto.worksite,
            nearestName = dto.nearest,
            isOffsite = dto.workMode == "offsite",
            distanceMeters = dto.distanceMeters,
            reviewReason = dto.reviewReason ?: dto.signatureReason ?: dto.faceReason,
            isDuplicate = dto.duplicate,
            isOffline = false,
        )
    }

    override suspend fun enrollFace(captures: List<FaceCapture>, consentId: String): Result<Unit> =
        runCatching {
            // captures.first() throws on an empty list, so runCatching returns a failure before
            // any request is sent. The embedding version is taken from the first capture only.
            val body = EnrollRequestDto(
                captures = captures.map { EnrollCaptureDto(it.embedding.toList(), it.qualityScore) },
                embeddingVersion = captures.first().embeddingVersion,
                consentId = consentId,
            )
            val response = http.client.post(http.functionUrl("enroll_face")) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // The status check comes before markEnrolled, so the enrolled mark is set only after
            // the server accepts the enrollment.
            response.orThrow("enrolamiento")
            tokens.markEnrolled()
        }

    override suspend fun grantBiometricConsent(employeeId: String, consentTextVersion: String): Result<String> =
        runCatching {
            // Se pide la fila creada para devolver su id.
            val response = http.client.post(http.restUrl("biometric_consents")) {
                // With this PostgREST header and select=id, the insert replies with a JSON array
                // that holds only the id column.
                header("Prefer", "return=representation")
                parameter("select", "id")
                contentType(ContentType.Application.Json)
                setBody(
                    ConsentInsertDto(
                        employeeId = employeeId,
                        consentTextVersion = consentTextVersion,
                    ),
                )
            }.orThrow("consentimiento")
            val created: List<ConsentIdDto> = response.body()
            // If the returned array is empty, error() throws, and the caller gets a failed Result
            // instead of an id.
            created.firstOrNull()?.id ?: error("no se pudo registrar el consentimiento")
        }

    override suspend fun verifyFace(capture: FaceCapture): Result<FaceVerdict> =
        runCatching {
            val response = http.client.post(http.functionUrl("face_verify")) {
                contentType(ContentType.Application.Json)
                setBody(FaceVerifyRequestDto(capture.embedding.toList(), capture.embeddingVersion))
            }.orThrow("verificacion")
            val dto: FaceVerifyResultDto = response.body()
            // The verdict, similarity and reason are copied unchanged from the response.
            FaceVerdict(dto.verdict, dto.similarity, dto.reason)
        }
}
