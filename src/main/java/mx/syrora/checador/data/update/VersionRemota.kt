package mx.syrora.checador.data.update

/** Datos de una versión remota. */
data class VersionRemota(
    val codigo: Int,
    val nombre: String,
    val url: String,
    val notas: String,
)
