/*
 * Registers a device with an enrollment code, then reads the employee record and the agreement
 * state from Supabase over HTTP using the saved tokens. enrollWithCode stores the issued tokens in
 * TokenStore before it calls currentEmployee, which queries nothing without an access token.
 * currentEmployee writes each record it reads back to TokenStore and falls back to the stored copy
 * when the read fails. The agreement methods use the same token check and turn failures into null
 * or a failed Result.
 */
package mx.syrora.checador.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import mx.syrora.checador.data.local.TokenStore
import mx.syrora.checador.domain.model.AgreementsStatus
import mx.syrora.checador.domain.model.Employee
import mx.syrora.checador.domain.port.AgreementPort
import mx.syrora.checador.domain.port.EnrollmentPayload
import mx.syrora.checador.domain.port.SessionPort
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Implementación de los puertos de sesión y de acuerdos contra Supabase, por HTTP crudo.
 *
 * El registro se hace con un código de enrolamiento; con los JWT emitidos, PostgREST
 * devuelve la ficha del empleado.
 */
@Singleton
class SupabaseSession @Inject constructor(
    private val http: SupabaseHttp,
    private val tokens: TokenStore,
) : SessionPort, AgreementPort {

    override suspend fun enrollWithCode(code: String, payload: EnrollmentPayload): Employee {
        // The code and the device data go in one JSON request to the enroll_device function.
        val response = http.client.post(http.functionUrl("enroll_device")) {
            contentType(ContentType.Application.Json)
            setBody(
                EnrollDeviceRequest(
                    code = code,
                    deviceId = payload.deviceId,
                    model = payload.model,
                    osVersion = payload.osVersion,
                    appVersion = payload.appVersion,
                    publicKeyBase64 = payload.publicKeyBase64,
                ),
            )
        }.orThrow("registro con codigo")
        val body = response.body<EnrollDeviceResponse>()
        // A response without an access token is reported as 401, with the server's error text or a
        // default message.
        val accessToken = body.accessToken
            ?: throw ApiException(HttpStatusCode.Unauthorized.value, body.error ?: "No se pudo registrar")
        // expires_in es relativo; se guarda como epoch en segundos.
        val expiresAt = body.expiresIn?.let { System.currentTimeMillis() / 1000 + it } ?: 0L
        // Saving must come first, or currentEmployee returns null at once and enrollment ends as
        // 403; with a clock of 5,000,000 ms and expiresIn 3600 the stored expiry is 8,600, and a
        // missing expiresIn stores 0.
        tokens.save(accessToken, body.refreshToken, expiresAt)
        return currentEmployee()
            ?: throw ApiException(HttpStatusCode.Forbidden.value, "Registro hecho pero no se encontro tu ficha de empleado.")
    }

    override suspend fun currentEmployee(): Employee? {
        // Without an access token the cached record is not consulted either.
        if (tokens.accessToken() == null) return null
        // Any failure in this block, or an empty employee list, leaves resolved null so the cached
        // record is used instead.
        val resolved = runCatching {
            val rows = http.client.get(http.restUrl("employees")) {
                parameter("select", "id,employee_number,first_name,last_name,position,default_worksite_id,geofence_exempt")
                parameter("limit", "1")
            }.orThrow("empleado").body<List<EmployeeDto>>()
            // Only the first row is read; the request already limits the result to one row.
            val dto = rows.firstOrNull() ?: return@runCatching null

            // A failed face status lookup counts as not enrolled instead of discarding the whole
            // record.
            val enrolled = runCatching {
                http.client.post(http.restUrl("rpc/face_enrolled")) {
                    contentType(ContentType.Application.Json)
                    setBody("{}")
                }.orThrow("estado de rostro").body<Boolean>()
            }.getOrDefault(false)

            Employee(
                id = dto.id,
                employeeNumber = dto.employeeNumber,
                firstName = dto.firstName,
                lastName = dto.lastName,
                position = dto.position,
                defaultWorksiteId = dto.defaultWorksiteId,
                geofenceExempt = dto.geofenceExempt,
                isEnrolled = enrolled,
            )
        }.getOrNull()
        // La ficha leída se guarda; si no se pudo leer se usa la guardada. El enrolamiento marcado localmente se conserva.
        val fresh = resolved?.let { it.copy(isEnrolled = it.isEnrolled || tokens.wasEnrolled()) }
        if (fresh != null) {
            tokens.saveEmployee(fresh)
            return fresh
        }
        // Returns null when the read failed and nothing was cached.
        return tokens.cachedEmployee()?.let { it.copy(isEnrolled = it.isEnrolled || tokens.wasEnrolled()) }
    }

    override suspend fun signOut() {
        tokens.clear()
    }

    // --- AgreementPort ---

    override suspend fun agreementsStatus(): AgreementsStatus? {
        // Returns null both without a token and on any request or decoding failure, so callers
        // cannot tell these cases apart.
        if (tokens.accessToken() == null) return null
        return runCatching {
            val body = http.client.post(http.restUrl("rpc/agreements_status")) {
                contentType(ContentType.Application.Json)
                setBody("{}")
            }.orThrow("estado de acuerdos").body<AgreementsStatusDto>()
            // labor and privacy stay null when the response omits them.
            AgreementsStatus(
                labor = body.labor?.toDomain(),
                privacy = body.privacy?.toDomain(),
                needsAcceptance = body.needsAcceptance,
            )
        }.getOrNull()
    }

    override suspend fun acceptAgreement(
        laborId: String, privacyId: String, deviceId: String,
        platform: String, appVersion: String, flags: Map<String, Boolean>,
    ): Result<Unit> = runCatching {
        // acceptedVia is always "code"; request errors are returned inside the Result, not thrown.
        http.client.post(http.restUrl("rpc/accept_agreement")) {
            contentType(ContentType.Application.Json)
            setBody(
                AcceptAgreementDto(
                    laborAgreementId = laborId,
                    privacyAgreementId = privacyId,
                    deviceId = deviceId,
                    platform = platform,
                    appVersion = appVersion,
                    acceptedVia = "code",
                    healthDataFlags = flags,
                ),
            )
        }.orThrow("aceptar acuerdo")
        // Makes the lambda yield Unit rather than the HTTP response.
        Unit
    }

}
