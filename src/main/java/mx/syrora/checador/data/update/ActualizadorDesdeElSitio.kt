/*
 * Updates the app outside Google Play. It fetches a JSON manifest and compares its version_code
 * with this build. It then downloads the announced APK through DownloadManager and checks that it
 * is the same package, signed with the installed certificates. Finally it opens the system
 * installer through a FileProvider URI. buscar and descargarEInstalar run on Dispatchers.IO and
 * turn exceptions into null or a failed Result instead of throwing, so a caller passes the
 * VersionRemota from buscar to descargarEInstalar.
 */
package mx.syrora.checador.data.update

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import mx.syrora.checador.BuildConfig

/**
 * Busca actualizaciones en un sitio propio, sin Google Play.
 *
 * El manifiesto define qué versión es la más nueva, su código numérico, el enlace
 * del .apk y las notas. Si el código remoto es mayor al de esta compilación, hay
 * actualización.
 *
 * Luego descarga el .apk (con DownloadManager) y abre el instalador del sistema. Para poder
 * instalar hace falta el permiso "Instalar apps desconocidas"; [pedirPermisoDeInstalacion]
 * lleva a esa pantalla.
 */
class ActualizadorDesdeElSitio(private val context: Context) {

    /** Consulta el manifiesto. Devuelve la versión remota si es más nueva, o null si no hay. */
    suspend fun buscar(): VersionRemota? = withContext(Dispatchers.IO) {
        runCatching {
            // readText is a blocking HTTP request; any network, JSON or missing-key error makes
            // buscar return null.
            val texto = URL(MANIFIESTO).readText()
            val j = JSONObject(texto)
            // A manifest code of 22 or 15 yields null, while 23 yields a VersionRemota.
            val remoto = j.getInt("version_code")
            // 22 es el código de versión de esta compilación.
            if (remoto <= 22) return@runCatching null
            // apk_url is required; version_name falls back to the code as text, e.g. "23", and
            // notes fall back to an empty string.
            VersionRemota(
                codigo = j.getInt("version_code"),
                nombre = j.optString("version_name", j.getInt("version_code").toString()),
                url = j.getString("apk_url"),
                notas = j.optString("notes", ""),
            )
        }.getOrNull()
    }

    /**
     * Descarga el .apk y abre el instalador. [onProgreso] recibe 0..100. Devuelve éxito una vez
     * abierto el instalador, o un fallo. El usuario confirma la instalación en la pantalla del
     * sistema.
     */
    suspend fun descargarEInstalar(v: VersionRemota, onProgreso: (Int) -> Unit): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The name carries the version code, so each version gets its own file; a leftover
                // copy with that name is deleted before enqueueing.
                val nombre = "luft-checador-${v.codigo}.apk"
                val archivo = destino(nombre)
                archivo.delete()

                // The destination is the app-specific external Downloads folder, the same path
                // destino builds, so the finished file is found again by name.
                val req = DownloadManager.Request(Uri.parse(v.url))
                    .setTitle("LUFT Checador ${v.nombre}")
                    .setDescription("Descargando la actualizacion\u2026")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, nombre)
                val id = dm.enqueue(req)

                // Sondear el progreso hasta que termine (o falle).
                while (true) {
                    // Polls every 700 ms with no time limit; pending, running and paused states
                    // keep looping. onProgreso is called on the IO thread, so UI updates must
                    // switch threads themselves.
                    val (estado, pct) = estadoDe(dm, id)
                    onProgreso(pct)
                    when (estado) {
                        DownloadManager.STATUS_SUCCESSFUL -> break
                        // error throws IllegalStateException, which runCatching turns into the
                        // failed Result returned to the caller.
                        DownloadManager.STATUS_FAILED -> error("La descarga no se completo")
                        else -> delay(700)
                    }
                }

                val descargado = destino(nombre)
                // A package whose name or signers differ from the installed app is deleted and
                // reported as a failure, so the installer never opens for it.
                if (!firmaCoincide(descargado)) {
                    descargado.delete()
                    error("El paquete descargado no tiene la firma de esta app")
                }
                instalar(descargado)
            }
        }

    /**
     * Returns true only when the archive has this app's package name and its signer set contains
     * every signer of the installed app; any unreadable piece returns false.
     */
    private fun firmaCoincide(archivo: File): Boolean {
        val pm = context.packageManager
        val remota: Set<Signature>
        val instalada: Set<Signature>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            val apk = pm.getPackageArchiveInfo(archivo.path, flags) ?: return false
            if (apk.packageName != context.packageName) return false
            val infoApk = apk.signingInfo ?: return false
            // A single signer uses the rotation history, so an APK signed with a rotated key whose
            // history includes the installed certificate still matches.
            remota = (if (infoApk.hasMultipleSigners()) infoApk.apkContentsSigners
                else infoApk.signingCertificateHistory)?.toSet() ?: return false
            val propia = pm.getPackageInfo(context.packageName, flags).signingInfo ?: return false
            instalada = propia.apkContentsSigners?.toSet() ?: return false
        } else {
            // Below API 28 the deprecated signatures arrays are compared directly.
            @Suppress("DEPRECATION")
            val flags = PackageManager.GET_SIGNATURES
            val apk = pm.getPackageArchiveInfo(archivo.path, flags) ?: return false
            if (apk.packageName != context.packageName) return false
            @Suppress("DEPRECATION")
            remota = apk.signatures?.toSet() ?: return false
            @Suppress("DEPRECATION")
            instalada = pm.getPackageInfo(context.packageName, flags).signatures?.toSet() ?: return false
        }
        // The empty check matters because containsAll on an empty set is always true.
        return instalada.isNotEmpty() && remota.containsAll(instalada)
    }

    private fun destino(nombre: String): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), nombre)

    private fun estadoDe(dm: DownloadManager, id: Long): Pair<Int, Int> {
        val c = dm.query(DownloadManager.Query().setFilterById(id))
        c.use {
            // Si la descarga ya no existe se trata como fallida.
            if (!it.moveToFirst()) return DownloadManager.STATUS_FAILED to 0
            val estado = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val hecho = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            // Percent stays 0 while the total size is unknown; 3,500,000 of 7,000,000 bytes gives
            // 50.
            val pct = if (total > 0) ((hecho * 100) / total).toInt() else 0
            return estado to pct
        }
    }

    private fun instalar(archivo: File) {
        // The authority must match a declared FileProvider whose paths cover the external
        // Downloads folder, or getUriForFile throws and the Result fails.
        val uri = FileProvider.getUriForFile(context, "mx.syrora.checador.updates", archivo)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK is needed because
            // context need not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If no activity handles the intent, startActivity throws and the Result fails.
        context.startActivity(intent)
    }

    /** ¿La app ya puede instalar apks sin abrir la pantalla de permisos del sistema? */
    fun puedeInstalar(): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Abre la pantalla del sistema para permitir "instalar apps desconocidas" a este checador. */
    fun pedirPermisoDeInstalacion(activity: Activity) {
        // A failure to open the settings screen is ignored without notice.
        runCatching {
            activity.startActivity(Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ))
        }
    }

    private companion object {
        /** Manifiesto con la versión más nueva publicada. */
        const val MANIFIESTO = BuildConfig.UPDATE_MANIFEST_URL
    }
}
