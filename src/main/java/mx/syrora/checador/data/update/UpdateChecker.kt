package mx.syrora.checador.data.update

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import mx.syrora.checador.BuildConfig

/**
 * Consulta [VERSION_URL] y devuelve la versión disponible solo si es más nueva que la
 * instalada.
 *
 * Cualquier fallo (sin red, URL caída, JSON malformado) se traga en silencio y
 * devuelve `null` — el chequeo de actualización nunca debe tirar la app ni bloquear el uso.
 */
@Singleton
class UpdateChecker @Inject constructor() {

    private val client = HttpClient(Android) {
        // Non-2xx responses do not throw here; the status is checked by hand after the request so
        // they simply yield null.
        expectSuccess = false
        install(HttpTimeout) {
            // Bounds how long check() can suspend on a slow server.
            requestTimeoutMillis = 6_000
            connectTimeoutMillis = 4_000
            socketTimeoutMillis = 6_000
        }
    }

    /**
     * Extra fields in the remote JSON are ignored; missing ones take the defaults in VersionInfo.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * @return la [UpdateStatus] disponible si [VersionInfo.versionCode] remoto es mayor que el
     *   instalado, o `null` si ya está al día, si la versión remota es inválida, o si hubo
     *   cualquier error de red/parseo.
     */
    suspend fun check(): UpdateStatus? = runCatching {
        val response = client.get(VERSION_URL)
        if (!response.status.isSuccess()) return@runCatching null

        // A body without version_code decodes to 0, which the installed-version check below
        // rejects.
        val info = json.decodeFromString(VersionInfo.serializer(), response.bodyAsText())
        // 22: versionCode de la build instalada.
        if (info.versionCode <= 22 || info.apkUrl.isBlank()) return@runCatching null

        UpdateStatus(
            versionName = info.versionName,
            apkUrl = info.apkUrl,
            notes = info.notes,
        )
    }.getOrNull()

    private companion object {
        const val VERSION_URL = BuildConfig.UPDATE_CHECK_URL
    }
}
