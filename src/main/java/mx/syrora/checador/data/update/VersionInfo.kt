package mx.syrora.checador.data.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Forma del JSON de versión remota que consulta [UpdateChecker]. */
@Serializable
data class VersionInfo(
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("version_name") val versionName: String = "",
    @SerialName("apk_url") val apkUrl: String = "",
    @SerialName("notes") val notes: String = "",
)
