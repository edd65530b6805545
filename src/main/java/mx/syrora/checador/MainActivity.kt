package mx.syrora.checador

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import mx.syrora.checador.data.biometric.BiometricGate
import mx.syrora.checador.data.update.ActualizacionObligatoria
import mx.syrora.checador.data.update.ActualizadorDesdeElSitio
import mx.syrora.checador.data.update.VersionRemota
import mx.syrora.checador.ui.agreement.AgreementScreen
import mx.syrora.checador.ui.auth.AuthScreen
import mx.syrora.checador.ui.enroll.EnrollScreen
import mx.syrora.checador.ui.home.HomeScreen
import mx.syrora.checador.ui.punch.PunchScreen
import mx.syrora.checador.ui.theme.ChecadorTheme

// Grafo de navegación:
// - auth -> agreements
// - agreements -> home
// - home: panel principal; marcaje, enrolamiento y cierre de sesión
// - punch/{type}: flujo de marcaje; al terminar se regresa al home
// - enroll: enrolar/re-enrolar la referencia facial
@Composable
private fun AppNav(gate: BiometricGate) {
    val nav = rememberNavController()
    // Every launch starts at auth, even with a prior session.
    NavHost(navController = nav, startDestination = Routes.AUTH) {
        composable(Routes.AUTH) {
            AuthScreen(onAuthenticated = {
                nav.navigate(Routes.AGREEMENTS) { popUpTo(Routes.AUTH) { inclusive = true } }
            })
        }
        composable(Routes.AGREEMENTS) {
            AgreementScreen(onDone = {
                nav.navigate(Routes.HOME) { popUpTo(Routes.AGREEMENTS) { inclusive = true } }
            })
        }
        composable(Routes.HOME) {
            HomeScreen(
                onPunch = { nav.navigate(Routes.punch(it.wire)) },
                onEnroll = { nav.navigate(Routes.ENROLL) },
                onSignedOut = { nav.navigate(Routes.AUTH) { popUpTo(0) } },
            )
        }
        composable(Routes.PUNCH) { backstack ->
            val type = backstack.arguments?.getString("type") ?: "in"
            PunchScreen(
                punchTypeWire = type,
                gate = gate,
                onDone = { nav.popBackStack() },      // volver al panel
                onRegisterDevice = { nav.popBackStack() },
                onEnroll = { nav.navigate(Routes.ENROLL) },
            )
        }
        composable(Routes.ENROLL) {
            EnrollScreen(onDone = { nav.popBackStack() })
        }
    }
}

@AndroidEntryPoint(FragmentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var biometricGate: BiometricGate

    /**
     * Actualización obligatoria: se revisa al arrancar y se retoma en onResume.
     */
    private val actualizacion by lazy { ActualizacionObligatoria(this) }

    /**
     * Checador para quien lo baja fuera de Play desde la página: si hay una
     * versión más reciente, ofrece bajarla e instalarla.
     */
    private val actualizadorSitio by lazy { ActualizadorDesdeElSitio(this) }

    /** Versión nueva del sitio mientras se muestra su aviso; null si no hay. */
    private val versionNueva = mutableStateOf<VersionRemota?>(null)

    /** Avance mientras baja, o null si no se está bajando nada. */
    private val progreso = mutableStateOf<Int?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate, or the platform splash does
        // not hand over to it.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Blocks screenshots and screen recording, and hides the content in the recent-apps
        // preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        pedirPermisoNotificaciones()

        // Que revise la actualización obligatoria desde el principio.
        actualizacion.revisar()

        // Y el checador por cuenta propia, para quien no bajó la app de Play.
        if (!vinoDePlay()) {
            // Writing the result into state recomposes DialogoDeActualizacion, so the dialog
            // appears as soon as a newer version is found.
            lifecycleScope.launch { versionNueva.value = actualizadorSitio.buscar() }
        }

        setContent {
            ChecadorTheme {
                AppNav(biometricGate)
                DialogoDeActualizacion()
            }
        }
    }

    /**
     * Indica si la app la instaló Play; si no se puede saber, se asume que no.
     */
    private fun vinoDePlay(): Boolean = runCatching {
        // getInstallSourceInfo exists only from API 30; older devices fall back to the deprecated
        // call.
        val instalador = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstallerPackageName(packageName)
        }
        // Only the Play Store package counts as Play, so any other installer or a missing one
        // turns on the site checker.
        instalador == "com.android.vending"
    }.getOrDefault(false)

    /**
     * El aviso del checador por cuenta propia. Mientras no se halle una versión
     * nueva no se enseña nada.
     */
    @Composable
    private fun DialogoDeActualizacion() {
        val nueva = versionNueva.value ?: return

        AlertDialog(
            // No se deja cerrar tocando fuera.
            onDismissRequest = {},
            title = { Text("Hay una versión nueva del checador") },
            text = {
                val avance = progreso.value
                if (avance != null) {
                    Column {
                        Text("Bajando e instalando… no abras la app mientras tanto.")
                        Spacer(Modifier.height(12.dp))
                        // Maps the 0–100 percentage to 0–1 for the indicator; 45 becomes 0.45.
                        LinearProgressIndicator(progress = { avance / 100f }, modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(4.dp))
                        Text("$avance%", modifier = Modifier.align(Alignment.CenterHorizontally))
                    }
                } else {
                    Text("La versión ${nueva.codigo} ya salió. Puede actualizarla ahora, no tarda, y la app se reabre sola.")
                }
            },
            confirmButton = {
                if (progreso.value == null) {
                    TextButton(onClick = { actualizarAhora(nueva) }) { Text("Actualizar ahora") }
                }
            },
            dismissButton = {
                if (progreso.value == null) TextButton(onClick = { versionNueva.value = null }) { Text("Más tarde") }
            }
        )
    }

    private fun actualizarAhora(nueva: VersionRemota) {
        if (!actualizadorSitio.puedeInstalar()) {
            // No tiene esta app el permiso de instalar; lo pedimos.
            actualizadorSitio.pedirPermisoDeInstalacion(this)
            // Nothing is downloaded on this tap; after granting, the user has to tap again.
            return
        }
        lifecycleScope.launch {
            // Starting at 0 switches the dialog to the progress view before the first callback
            // arrives.
            progreso.value = 0
            actualizadorSitio.descargarEInstalar(nueva) { progreso.value = it }
                .onFailure { progreso.value = null }
            // Whether it succeeds or fails, the offer closes; only onCreate searches again.
            versionNueva.value = null
            progreso.value = null
        }
    }

    /** Retoma la actualización obligatoria si quedó a medias. */
    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate on first start, and when returning from the installer or
        // settings.
        actualizacion.retomarSiQuedoAMedias()
    }

    /** Android 13+ exige pedir el permiso de notificaciones. */
    private fun pedirPermisoNotificaciones() {
        // POST_NOTIFICATIONS only exists as a runtime permission from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0
            )
        }
    }
}
