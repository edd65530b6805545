package mx.syrora.checador.domain.port

import mx.syrora.checador.domain.model.PunchPolicy
import org.json.JSONException

interface CatalogPort {
    /**
     * Política de marcaje según el catálogo.
     *
     * Lanza [JSONException] si la respuesta no puede interpretarse.
     */
    @Throws(JSONException::class)
    suspend fun punchPolicy(): PunchPolicy
}
