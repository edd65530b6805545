package mx.syrora.checador.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import mx.syrora.checador.BuildConfig
import mx.syrora.checador.data.local.TokenStore

/**
 * Cliente HTTP de Supabase: pone `apikey` y el JWT de la sesión (o la anon key) en cada
 * petición, y renueva el access token con el refresh token cuando está por vencer.
 */
@Singleton
class SupabaseHttp @Inject constructor(
    private val tokens: TokenStore,
) {
    val baseUrl: String = BuildConfig.SUPABASE_URL.trimEnd('/')
    private val anonKey = BuildConfig.SUPABASE_ANON_KEY
    private val refreshLock = Mutex()

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** Cliente sin sesión, sólo para renovar tokens. */
    private val plain = HttpClient(Android) {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) { requestTimeoutMillis = TIMEOUT_MS; connectTimeoutMillis = TIMEOUT_MS }
    }

    val client: HttpClient = HttpClient(Android) {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) { requestTimeoutMillis = TIMEOUT_MS; connectTimeoutMillis = TIMEOUT_MS }
        install(createClientPlugin("SupabaseAuth") {
            onRequest { request, _ ->
                request.headers.append("apikey", anonKey)
                request.headers.append(HttpHeaders.Authorization, "Bearer ${freshAccessToken() ?: anonKey}")
            }
        })
    }

    fun restUrl(path: String) = "$baseUrl/rest/v1/$path"
    fun functionUrl(name: String) = "$baseUrl/functions/v1/$name"

    /** Access token vigente; si vence en menos de un minuto, se renueva antes. */
    private suspend fun freshAccessToken(): String? {
        val access = tokens.accessToken() ?: return null
        val expiresAt = tokens.expiresAtEpochSeconds()
        if (expiresAt == 0L || expiresAt - System.currentTimeMillis() / 1000 > REFRESH_MARGIN_S) return access
        return refreshLock.withLock {
            // Another request may have refreshed it while this one waited.
            if (tokens.expiresAtEpochSeconds() != expiresAt) return@withLock tokens.accessToken()
            val refresh = tokens.refreshToken() ?: return@withLock access
            runCatching {
                val body = plain.post("$baseUrl/auth/v1/token?grant_type=refresh_token") {
                    headers.append("apikey", anonKey)
                    contentType(ContentType.Application.Json)
                    setBody(RefreshTokenRequest(refresh))
                }.orThrow("renovar sesion").body<TokenResponse>()
                tokens.save(body.accessToken, body.refreshToken ?: refresh,
                    System.currentTimeMillis() / 1000 + (body.expiresIn ?: 0L))
                body.accessToken
            }.getOrDefault(access)
        }
    }

    @Serializable
    private data class TokenResponse(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String? = null,
        @SerialName("expires_in") val expiresIn: Long? = null,
    )

    private companion object {
        const val TIMEOUT_MS = 15_000L
        const val REFRESH_MARGIN_S = 60L
    }
}

/** Falla con [ApiException] (código y mensaje del servidor) si la respuesta no es 2xx. */
suspend fun HttpResponse.orThrow(what: String): HttpResponse {
    if (status.isSuccess()) return this
    val detail = runCatching { bodyAsText() }.getOrDefault("").take(300)
    throw ApiException(status.value, "$what: ${status.value} $detail")
}
