package mx.syrora.checador

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import mx.syrora.checador.data.biometric.BiometricGate
import mx.syrora.checador.ui.agreement.AgreementScreen
import mx.syrora.checador.ui.auth.AuthScreen
import mx.syrora.checador.ui.enroll.EnrollScreen
import mx.syrora.checador.ui.home.HomeScreen
import mx.syrora.checador.ui.punch.PunchScreen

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
    NavHost(navController = nav, startDestination = "auth") {
        composable("auth") {
            AuthScreen(onAuthenticated = {
                nav.navigate("agreements") { popUpTo("auth") { inclusive = true } }
            })
        }
        composable("agreements") {
            AgreementScreen(onAccepted = {
                nav.navigate("home") { popUpTo("agreements") { inclusive = true } }
            })
        }
        composable("home") {
            HomeScreen(
                onPunch = { nav.navigate(Routes.punch(it.wire)) },
                onEnroll = { nav.navigate("enroll") },
                onLogout = { nav.navigate("auth") { popUpTo(0) } },
            )
        }
        composable("punch/{type}") { backstack ->
            val type = backstack.arguments?.getString("type") ?: "in"
            PunchScreen(
                type = type,
                gate = gate,
                onDone = { nav.popBackStack() },      // volver al panel
                onBack = { nav.popBackStack() },
                onEnroll = { nav.navigate("enroll") },
            )
        }
        composable("enroll") {
            EnrollScreen(onBack = { nav.popBackStack() })
        }
    }
}
