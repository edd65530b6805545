/*
 * Checks Google Play for a newer build and, when one is available and Play allows the immediate
 * type, starts Play's full-screen immediate update flow over the given Activity. The manager is
 * created once, when the object is built. Both public methods ask for appUpdateInfo asynchronously
 * and pass a matching result to lanzar. revisar handles a fresh update. retomarSiQuedoAMedias only
 * relaunches a flow that Play reports as already started by the app.
 */
package mx.syrora.checador.data.update

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Obliga a instalar la actualización usando la actualización "inmediata" de Google Play.
 *
 * Si no se puede obtener el gestor de actualizaciones de Play, no se hace nada y la app abre normal.
 */
class ActualizacionObligatoria(private val activity: Activity) {

    /**
     * Null when the factory throws; every public method then returns at once and does nothing.
     */
    private val manager: AppUpdateManager? = runCatching { AppUpdateManagerFactory.create(activity) }.getOrNull()

    /** Revisa si hay actualización y, si la hay, lanza la obligación visual. */
    fun revisar() {
        val m = manager ?: return
        // runCatching only guards requesting the task; the listeners run later, and a failed
        // lookup goes to the failure listener instead of throwing.
        runCatching {
            m.appUpdateInfo
                .addOnSuccessListener { info ->
                    val disponible = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    // An update can be available while Play still refuses the IMMEDIATE type for
                    // it; in that case nothing is launched.
                    val permitida = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    if (disponible && permitida) lanzar(m, info)
                }
                .addOnFailureListener { /* se ignora el fallo: la app abre normal */ }
        }
    }

    /** Si el usuario dejó la actualización a medias (salió de la app), la reanuda. */
    fun retomarSiQuedoAMedias() {
        val m = manager ?: return
        runCatching {
            m.appUpdateInfo
                .addOnSuccessListener { info ->
                    if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        lanzar(m, info)
                    }
                }
                .addOnFailureListener { }
        }
    }

    private fun lanzar(m: AppUpdateManager, info: AppUpdateInfo) {
        runCatching {
            // The result for CODIGO_ACTUALIZACION is delivered to the activity; nothing in this
            // class reads it, and any exception from starting the flow is swallowed.
            m.startUpdateFlowForResult(
                info,
                activity,
                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                CODIGO_ACTUALIZACION,
            )
        }
    }

    private companion object {
        const val CODIGO_ACTUALIZACION = 4821
    }
}
