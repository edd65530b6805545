package mx.syrora.checador.data.remote

import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Sube la foto de contexto a Supabase Storage vía el REST de Storage.
 *
 * Ruta: `{employee_id}/{yyyy}/{mm}/{client_operation_id}.jpg`.
 */
@Singleton
class StorageApi @Inject constructor(
    private val http: SupabaseHttp,
) {

    companion object {
        const val BUCKET = "checadas-contexto"
    }

    /** Ruta determinista del objeto, con el mes actual a dos dígitos. */
    fun pathFor(employeeId: String, clientOperationId: String): String {
        // Taken from the device's time zone at call time, so a retry in a later month builds a
        // different path.
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        // Month 3 becomes "03", keeping the segment two digits wide.
        val mm = now.monthNumber.toString().padStart(2, '0')
        return "$employeeId/${now.year}/$mm/$clientOperationId.jpg"
    }

    /**
     * Sube el JPEG con `x-upsert: true` y devuelve la ruta del objeto.
     */
    suspend fun uploadContextPhoto(
        employeeId: String,
        clientOperationId: String,
        jpeg: ByteArray,
    ): Result<String> = runCatching {
        val path = pathFor(employeeId, clientOperationId)
        val response = http.client.post("${http.baseUrl}/storage/v1/object/$BUCKET/$path") {
            contentType(ContentType.Image.JPEG)
            headers {
                // Uploading again with the same operation id replaces the object instead of
                // failing.
                append("x-upsert", "true")
                append(HttpHeaders.CacheControl, "max-age=0")
            }
            setBody(jpeg)
        }
        // Non-2xx statuses throw here; runCatching turns this, and any network error, into a
        // failed Result.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, "no se pudo subir la foto de contexto: ${response.status.value}")
        }
        path
    }
}
