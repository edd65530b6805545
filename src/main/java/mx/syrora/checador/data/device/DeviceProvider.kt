package mx.syrora.checador.data.device

import android.content.Context
import android.os.Build
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import mx.syrora.checador.data.biometric.BiometricGate
import mx.syrora.checador.data.local.DeviceSigningKey
import mx.syrora.checador.data.local.TokenStore
import mx.syrora.checador.data.remote.DeviceDto
import mx.syrora.checador.data.remote.RegisterDeviceKeyDto
import mx.syrora.checador.data.remote.RegisterDeviceKeyResultDto
import mx.syrora.checador.data.remote.SupabaseHttp
import mx.syrora.checador.domain.model.DeviceContext
import mx.syrora.checador.domain.model.IntegrityLevel
import mx.syrora.checador.domain.port.DeviceKeyState
import mx.syrora.checador.domain.port.DevicePort
import mx.syrora.checador.domain.port.EnrollmentPayload

/**
 * DeviceProvider implementa DevicePort con informacion del propio dispositivo,
 * su llave de firma y su estado de aprobacion en el servidor.
 */
@Singleton
class DeviceProvider @Inject constructor(
    @ApplicationContext private val context: Context,
    private val http: SupabaseHttp,
    private val keys: DeviceSigningKey,
    private val biometrics: BiometricGate,
    private val ids: DeviceIdProvider,
    private val tokens: TokenStore
) : DevicePort {

    private fun deviceId(): String = ids.deviceId()

    override suspend fun deviceContext(nonce: String): DeviceContext {
        val token = integrityToken(nonce)
        return DeviceContext(
            deviceId = deviceId(),
            model = "${Build.MANUFACTURER} ${Build.MODEL}",
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            appVersion = "0.3.2",
            integrityToken = token,
            integrityLevel = when {
                // Without a token the emulator check is skipped and the level is AMBER.
                token == null -> IntegrityLevel.AMBER
                isEmulator() -> IntegrityLevel.RED
                else -> IntegrityLevel.AMBER
            }
        )
    }

    /**
     * Any single matching field marks the device as an emulator.
     */
    private fun isEmulator(): Boolean {
        // Heuristica de emulador; ninguna senal es infalible.
        val s = Build.FINGERPRINT
        return s.startsWith("generic") ||
            s.contains("vbox") ||
            s.contains("emulator") ||
            Build.MODEL.contains("sdk_gphone") ||
            Build.PRODUCT == "google_sdk"
    }

    /**
     * Pregunta al servidor si este dispositivo esta aprobado. Devuelve null si
     * no hay red o el servidor no contesta: en ese caso NO se acusa al usuario
     * (sin senal no se puede afirmar rechazo) y se cae al ultimo valor cacheado.
     */
    private suspend fun aprobadoSegunServidor(): Boolean? {
        // Network exceptions become null here, so being offline is never reported as rejection.
        val response = runCatching {
            http.client.prepareRequest(http.restUrl("employee_devices")) {
                method = HttpMethod.Get
                parameter("select", "id,device_id,status")
                parameter("device_id", "eq.${deviceId()}")
                // Only approved rows match, and one row is enough to answer yes or no.
                parameter("status", "eq.approved")
                parameter("limit", "1")
            }.execute()
        }.getOrNull() ?: return null
        if (!response.status.isSuccess()) return null
        // A body that fails to parse counts as no signal (null), not as rejection; an empty list
        // means the server answered that no approved row exists.
        return runCatching { response.body<List<DeviceDto>>() }.getOrNull()?.isNotEmpty()
    }

    override suspend fun isApproved(): Boolean {
        val servidor = aprobadoSegunServidor()
        if (servidor != null) {
            // A server answer, false included, always overwrites the cache, so a revoked device
            // stops passing offline afterwards.
            tokens.markDeviceApproved(servidor)
            return servidor
        }
        // With no server signal, the last cached answer decides; a device never confirmed stays
        // unapproved.
        return tokens.deviceApprovedCached() ?: false
    }

    override suspend fun prepareEnrollment(): Result<EnrollmentPayload> = runCatching {
        // A failed key creation ends the Result as failure before any payload is built.
        keys.ensureKey(biometrics.availability() == BiometricGate.Availability.AVAILABLE).getOrThrow()
        val publicKey = keys.publicKeyBase64()
            ?: error("La llave se creo pero no expone su publica")
        EnrollmentPayload(
            deviceId = deviceId(),
            model = "${Build.MANUFACTURER} ${Build.MODEL}",
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            appVersion = "0.3.2",
            publicKeyBase64 = publicKey
        )
    }

    /**
     * The key is ensured locally before registering, so repeated calls send the same public key
     * when it already exists.
     */
    override suspend fun registerSigningKey(): Result<DeviceKeyState> = runCatching {
        // La biometria depende del dispositivo (gate), no del build.
        val biometryAvailable = biometrics.availability() == BiometricGate.Availability.AVAILABLE
        keys.ensureKey(biometryAvailable).getOrThrow()
        val publicKey = keys.publicKeyBase64()
            ?: error("La llave se creo pero no expone su publica")

        // Registra la clave publica con el RPC register_device_key de PostgREST.
        val response = http.client.prepareRequest(http.restUrl("rpc/register_device_key")) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(RegisterDeviceKeyDto(deviceId = deviceId(), publicKey = publicKey))
        }.execute()

        // A non-2xx status fails the Result before the cache is touched, so the cached approval
        // keeps its previous value.
        if (!response.status.isSuccess()) {
            error("El servidor rechazo la llave: ${response.status.value}")
        }
        val result = response.body<RegisterDeviceKeyResultDto>()
        // Only the exact status "approved" counts; any other value gives PENDING_APPROVAL.
        val approved = result.status == "approved"
        // Cachea el resultado real del servidor.
        tokens.markDeviceApproved(approved)
        if (approved) DeviceKeyState.READY else DeviceKeyState.PENDING_APPROVAL
    }

    override suspend fun signingKeyState(): DeviceKeyState = when {
        // With a local key, approval alone decides between READY and PENDING_APPROVAL; the server
        // key lookup runs only when the key is gone.
        keys.exists() -> if (isApproved()) DeviceKeyState.READY else DeviceKeyState.PENDING_APPROVAL
        else -> when (servidorTieneLlave()) {
            // Hay evidencia de un registro previo cuya llave ya no existe localmente.
            true -> DeviceKeyState.INVALIDATED
            // Sin llave local y sin senal del servidor, no se puede afirmar que
            // hubo un registro: se respalda en el estado aprobado cacheado.
            null -> if (tokens.deviceApprovedCached() == true) {
                // A cached approval implies an earlier registration, so a missing key means it was
                // lost rather than never created.
                DeviceKeyState.INVALIDATED
            } else {
                DeviceKeyState.MISSING
            }
            else -> DeviceKeyState.MISSING
        }
    }

    /**
     * Pregunta al servidor si hay algun registro con llave publica para este
     * dispositivo. Devuelve null si no hay senal (sin red o el servidor no
     * contesta) para que el llamador decida un default seguro sin confundir
     * "no se pudo preguntar" con "no hay registro".
     */
    private suspend fun servidorTieneLlave(): Boolean? {
        val response = runCatching {
            http.client.prepareRequest(http.restUrl("employee_devices")) {
                method = HttpMethod.Get
                parameter("select", "id,device_id,status")
                parameter("device_id", "eq.${deviceId()}")
                // PostgREST filtra el literal null con el operador `is`.
                parameter("public_key", "not.is.null")
                parameter("limit", "1")
            }.execute()
        }.getOrNull() ?: return null
        if (!response.status.isSuccess()) return null
        return runCatching { response.body<List<DeviceDto>>() }
            .getOrNull()
            ?.isNotEmpty()
    }

    /**
     * The continuation is resumed exactly once: by the success listener, the failure listener, or
     * the catch when the factory or builder throws synchronously. Every failure yields null
     * instead of an exception.
     */
    private suspend fun integrityToken(nonce: String): String? = suspendCancellableCoroutine { cont ->
        try {
            val manager = IntegrityManagerFactory.create(context)
            val request = IntegrityTokenRequest.builder()
                .setNonce(nonce)
                .setCloudProjectNumber(0L)
                .build()
            manager.requestIntegrityToken(request)
                .addOnSuccessListener { response -> cont.resume(response.token()) }
                .addOnFailureListener { cont.resume(null) }
        } catch (_: Exception) {
            cont.resume(null)
        }
    }
}
