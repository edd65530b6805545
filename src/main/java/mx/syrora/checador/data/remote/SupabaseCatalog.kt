package mx.syrora.checador.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import mx.syrora.checador.data.local.TokenStore
import mx.syrora.checador.domain.model.PunchPolicy
import mx.syrora.checador.domain.model.ScheduleVerdict
import mx.syrora.checador.domain.model.ScheduleWindow
import mx.syrora.checador.domain.port.CatalogPort

/**
 * Catálogo remoto con caché para funcionar sin red. Siempre intenta la red
 * primero y, si tiene éxito, sobrescribe el caché; sólo al fallar la red cae
 * al último caché guardado.
 */
@Singleton
class SupabaseCatalog @Inject constructor(
    private val http: SupabaseHttp,
    private val tokens: TokenStore,
) : CatalogPort {

    /**
     * Any failure, whether an HTTP error from orThrow, a bad body or a failed mapping, falls back
     * to the last cached policy; a cancelled caller stays cancelled. The cache is overwritten only
     * after a full policy is built. With no cache either, this throws IllegalStateException.
     */
    override suspend fun punchPolicy(): PunchPolicy =
        runCatching {
            val dto = http.client.post(http.restUrl("rpc/punch_policy")) {
                contentType(ContentType.Application.Json)
                // The RPC takes no arguments, so the body is an empty JSON object.
                setBody("{}")
            }.orThrow("politica de checada").body<PunchPolicyDto>()
            PunchPolicy(
                dto.employeeId,
                dto.worksites.map { it.toDomain() },
                dto.offsiteAllowed,
                dto.companyAllowsOffsite,
                dto.offsiteRequiresPhoto,
                dto.enforceScheduleWindow,
                ScheduleWindow(
                    ScheduleVerdict.from(dto.window.verdict),
                    dto.window.start,
                    dto.window.end,
                    dto.window.shift,
                ),
            )
        }.onFailure { if (it is CancellationException) throw it }
            .getOrNull()?.also { tokens.savePolicy(it) }
            ?: tokens.cachedPolicy()
            ?: error("sin politica en cache y sin red")
}
