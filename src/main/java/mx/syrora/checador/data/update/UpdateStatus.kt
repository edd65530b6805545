package mx.syrora.checador.data.update

/** Versión disponible más nueva que la instalada. */
data class UpdateStatus(
    val versionName: String,
    val apkUrl: String,
    val notes: String,
)
