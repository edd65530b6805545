/*
 * Renders the employee's home screen from the state of a HomeViewModel, refreshing that state each
 * time the screen resumes. It shows the employee header, at most one device-key status card, a
 * banner for offline punches not yet verified, and four punch buttons that hand a PunchType to the
 * caller through onPunch. Key re-registration and sign-out go to the view model, and navigation
 * away happens through onSignedOut once the state reports signedOut. KeyCard draws each status
 * card and, when given an action label, its recovery button.
 */
package mx.syrora.checador.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import mx.syrora.checador.domain.model.PunchType
import mx.syrora.checador.domain.port.DeviceKeyState
import mx.syrora.checador.ui.theme.GlassSurface
import mx.syrora.checador.ui.theme.LocalLuftColors

/** Pantalla principal: datos del empleado, estado de la llave y botones de checada. */
@Composable
fun HomeScreen(
    onPunch: (PunchType) -> Unit,
    onEnroll: () -> Unit,
    onSignedOut: () -> Unit,
    model: HomeViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value triggers a
    // recomposition.
    val uiState by model.state.collectAsStateWithLifecycle()
    // Plain remember keeps the dialog flag across recompositions but not across a configuration
    // change, so an open confirmation closes on rotation.
    var confirmSignOut by remember { mutableStateOf(false) }
    // Read on every return to this screen, so a punch queued meanwhile shows in the count.
    LifecycleResumeEffect(model) {
        model.refresh()
        // The resume-effect API requires this pause callback; it is empty because refresh leaves
        // nothing to undo on pause.
        onPauseOrDispose { }
    }

    // onSignedOut runs from inside composition on every recomposition that sees signedOut true,
    // and the early return draws nothing in that pass.
    if (uiState.signedOut) {
        onSignedOut()
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The ellipsis holds the header's place until the employee has been loaded.
        Text(
            text = uiState.employee?.fullName ?: "…",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        // listOfNotNull drops missing parts, so position "Cajero" with number "1024" gives "Cajero
        // · 1024", position alone gives "Cajero" with no separator, and both null give an empty
        // line.
        Text(
            text = listOfNotNull(
                uiState.employee?.position,
                uiState.employee?.employeeNumber,
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The worksite and shift lines appear only when their values are non-null.
        uiState.worksiteName?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        uiState.shiftText?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(24.dp))

        // --- Banderas de estado: una está a la vez -------------------------
        when (uiState.keyState) {
            // Only one card can show because the subject holds a single value, and READY shows no
            // card. A non-null keyError is appended after a blank line, and the click lambda is
            // remembered per model so its identity stays stable across recompositions.
            DeviceKeyState.MISSING -> KeyCard(
                title = "Falta vincular este telefono",
                body = "Se crea una llave dentro del equipo que firma tus checadas; " +
                    "no se guarda tu huella ni tu rostro. " +
                    "No necesitas ningun codigo: ya estas dentro de tu cuenta." +
                    (uiState.keyError?.let { "\n\n$it" } ?: ""),
                action = "Vincular este telefono",
                busy = uiState.loading,
                onClick = remember(model) { { model.reregistrarLlave() } },
            )

            // Takes the same recovery action as MISSING, calling reregistrarLlave, with a
            // different explanation.
            DeviceKeyState.INVALIDATED -> KeyCard(
                title = "La llave de este telefono dejo de ser valida",
                body = "Cambio la huella o la cara registrada en el equipo, y por seguridad " +
                    "la llave se destruyo. Toca el boton para crear una nueva: NO necesitas " +
                    "codigo, sigues dentro de tu cuenta. RH solo tiene que aprobarla." +
                    (uiState.keyError?.let { "\n\n$it" } ?: ""),
                action = "Crear una llave nueva",
                busy = uiState.loading,
                onClick = remember(model) { { model.reregistrarLlave() } },
            )

            // With action null, KeyCard draws no button, so this remembered no-op is never
            // invoked.
            DeviceKeyState.NO_BIOMETRICS -> KeyCard(
                title = "Sin huella ni cara en el telefono",
                body = "Registralas en los ajustes del equipo para poder checar asi, o pide a tu supervisor que te valide con NIP.",
                action = null,
                busy = false,
                onClick = remember { {} },
            )

            DeviceKeyState.PENDING_APPROVAL -> KeyCard(
                title = "Esperando aprobacion de RH",
                body = "Ya se registro la llave de este telefono. RH tiene que aprobarlo antes de que puedas checar.",
                action = null,
                busy = false,
                onClick = remember { {} },
            )

            DeviceKeyState.READY -> Unit
        }

        // The banner appears only for a positive count, and the resume refresh keeps the count
        // current after returning from a punch.
        if (uiState.pendingCount > 0) {
            val colors = LocalLuftColors.current
            GlassSurface(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                Column {
                    Text(
                        text = "${uiState.pendingCount} checada(s) pendientes de verificar",
                        fontWeight = FontWeight.Bold,
                        color = colors.warn,
                    )
                    Text(
                        text = "Se guardaron sin conexion. Se confirman en cuanto haya red; hasta entonces no cuentan como verificadas.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // --- El kiosco de cuatro botones -----------------------------------
        Spacer(Modifier.height(16.dp))
        // All four punch buttons share this flag. For example, PENDING_APPROVAL with loading false
        // still disables them, and READY enables them only when no operation is in progress.
        val enabled = uiState.keyState == DeviceKeyState.READY && !uiState.loading

        // Each button passes a fixed PunchType. The lambda is re-created only when onPunch
        // changes, so a new callback from the caller is never missed.
        Button(
            onClick = remember(onPunch) { { onPunch(PunchType.IN) } },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().height(72.dp),
        ) {
            Text(mx.syrora.checador.ui.i18n.L10n.home_punch_in, style = MaterialTheme.typography.titleMedium)
        }

        Spacer(Modifier.height(12.dp))

        OutlinedButton(
            onClick = remember(onPunch) { { onPunch(PunchType.OUT) } },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().height(72.dp),
        ) {
            Text(mx.syrora.checador.ui.i18n.L10n.home_punch_out, style = MaterialTheme.typography.titleMedium)
        }

        Spacer(Modifier.height(16.dp))

        // Both break buttons use weight 1f, so they split the row's width equally after the 12 dp
        // gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = remember(onPunch) { { onPunch(PunchType.BREAK_START) } },
                enabled = enabled,
                modifier = Modifier.weight(1f).height(60.dp),
            ) {
                Text(mx.syrora.checador.ui.i18n.L10n.home_break_start)
            }
            OutlinedButton(
                onClick = remember(onPunch) { { onPunch(PunchType.BREAK_END) } },
                enabled = enabled,
                modifier = Modifier.weight(1f).height(60.dp),
            ) {
                Text(mx.syrora.checador.ui.i18n.L10n.home_break_end)
            }
        }

        Spacer(Modifier.height(24.dp))

        // Face enrollment is blocked only while loading, regardless of the key state, unlike the
        // punch buttons.
        TextButton(onClick = onEnroll, enabled = !uiState.loading) {
            Text(mx.syrora.checador.ui.i18n.L10n.home_register_face)
        }

        Spacer(Modifier.height(8.dp))

        // This only opens the confirmation dialog; nothing is signed out until the user confirms.
        TextButton(onClick = remember { { confirmSignOut = true } }) {
            Text(mx.syrora.checador.ui.i18n.L10n.home_sign_out, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        if (confirmSignOut) {
            // Tapping outside the dialog or pressing back only clears the flag, leaving the
            // session intact.
            AlertDialog(
                onDismissRequest = remember { { confirmSignOut = false } },
                confirmButton = {
                    TextButton(onClick = remember(model) {
                        {
                            // Clearing the flag first closes the dialog right away. Leaving the
                            // screen waits for the view model to report signedOut, which the check
                            // near the top of the screen acts on.
                            confirmSignOut = false
                            model.signOut()
                        }
                    }) { Text(mx.syrora.checador.ui.i18n.L10n.home_sign_out_confirm) }
                },
                dismissButton = {
                    TextButton(onClick = remember { { confirmSignOut = false } }) { Text(mx.syrora.checador.ui.i18n.L10n.home_cancel) }
                },
                title = { Text(mx.syrora.checador.ui.i18n.L10n.home_sign_out_title) },
                text = { Text(mx.syrora.checador.ui.i18n.L10n.home_sign_out_body) },
            )
        }

        Spacer(Modifier.height(4.dp))
        Text(
            text = "Luft Checador v0.3.2",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Tarjeta de estado del kiosco. Sin [action] es solo informativa (el texto
 * indica la ruta); con [action] muestra el botón de recuperación y avisa
 * mientras está en curso.
 */
@Composable
private fun KeyCard(
    title: String,
    body: String,
    action: String?,
    busy: Boolean,
    onClick: () -> Unit,
) {
    // Stretches to the full width with a 12 dp bottom gap, so stacked cards and the pending banner
    // stay evenly spaced.
    GlassSurface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
    ) {
        Column {
            Text(title, fontWeight = FontWeight.Bold)
            Text(
                text = body,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Informational cards pass a null action, so only the MISSING and INVALIDATED cards
            // reach this branch.
            if (action != null) {
                TextButton(onClick = onClick, enabled = !busy) {
                    // While busy, the button is disabled and its label switches to the linking
                    // text. Both cards that show a button start key linking, so one progress label
                    // covers both.
                    Text(if (busy) "Vinculando…" else action)
                }
            }
        }
    }
}
