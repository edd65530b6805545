/*
 * Renders the face enrollment screen as one scrolling column driven by the state flow of
 * EnrollViewModel, while camera permission and the camera Preview are held in local Compose state.
 * Once the view model reports the engine available and permission is granted, the view model's
 * camera is started with the front lens, and the resulting Preview is bound to an embedded
 * PreviewView. The capture, finish and probar buttons call the view model, and each enabled flag
 * combines consent, busy, engine and preview state with the MIN_CAPTURES and MAX_CAPTURES limits.
 * When the state reports done, onDone runs, and the camera is stopped when the screen leaves
 * composition.
 */
package mx.syrora.checador.ui.enroll

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Pantalla para registrar el rostro del trabajador.
 * Requiere consentimiento y al menos 3 capturas para terminar.
 */
@Composable
fun EnrollScreen(onDone: () -> Unit, vm: EnrollViewModel = hiltViewModel()) {
    val s by vm.state.collectAsStateWithLifecycle()
    // The cast throws if the screen is hosted in a context that is not a FragmentActivity; this
    // activity is also what the camera start receives.
    val activity = LocalContext.current as FragmentActivity
    // Stays null until a camera start returns a value; a failed start yields null through
    // getOrNull, which keeps the capture and test buttons disabled and leaves the PreviewView
    // without a surface.
    var preview by remember { mutableStateOf<Preview?>(null) }

    // The granted check runs only on first composition; after that, the value changes only through
    // the launcher callback below.
    var hasCamera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> hasCamera = granted }
    // Keyed on Unit, so the automatic request fires once per entry into composition and only when
    // permission is missing; after a denial, the button in the no-permission branch is the way to
    // ask again.
    LaunchedEffect(Unit) {
        if (!hasCamera) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // Keyed on done, so onDone fires on the recomposition where done turns true, or on first
    // composition if it is already true.
    LaunchedEffect(s.done) {
        if (s.done) onDone()
    }

    // Reruns whenever engine availability or permission changes; the null check stops a second
    // start after one has succeeded, while a failed start is retried on the next key change.
    LaunchedEffect(s.engineAvailable, hasCamera) {
        if (s.engineAvailable && hasCamera && preview == null) {
            preview = vm.camera.start(activity, front = true).getOrNull()
        }
    }
    // Stops the camera on leaving composition even if no start ever ran.
    DisposableEffect(Unit) {
        onDispose { vm.camera.stop() }
    }

    Column(
        Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState()),
    ) {
        Text("Registrar mi rostro", style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(12.dp))

        // Consentimiento: debe aceptarse antes de la primera captura.
        Card(
            modifier = Modifier.fillMaxWidth().border(
                1.5.dp,
                if (s.consentAccepted) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.outline,
                CardDefaults.shape,
            ),
            onClick = { vm.toggleConsent(!s.consentAccepted) },
        ) {
            Row(
                Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = s.consentAccepted,
                    onCheckedChange = { vm.toggleConsent(it) },
                )
                Spacer(Modifier.width(6.dp))
                Column {
                    Text(
                        "Autorizo registrar mi rostro",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "Se guarda un código matemático cifrado, no tu foto. " +
                            "Puedes negarte y checar con NIP de tu supervisor.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        Text(
            "Mira de frente, con buena luz. Evita el contraluz " +
                "(no de espaldas al sol o a una ventana) y acércate.",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(10.dp))

        // Branch order matters: a missing permission is reported before engine readiness, so the
        // preview appears only when both conditions hold.
        when {
            !hasCamera -> {
                Text("Para registrar tu rostro hace falta permiso de cámara.",
                    style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                ) { Text("Conceder permiso de cámara") }
            }
            !s.engineAvailable -> {
                Text(
                    "Preparando el reconocimiento…",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            else -> AndroidView(
                factory = { ctx -> PreviewView(ctx).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } },
                modifier = Modifier.fillMaxWidth().height(260.dp),
                update = { view -> preview?.setSurfaceProvider(view.surfaceProvider) },
            )
        }

        Spacer(Modifier.height(12.dp))

        Text(
            "Capturas: ${s.capturesTaken} de 3" + if (s.capturesTaken >= EnrollViewModel.MIN_CAPTURES) " ✓ listo" else "",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = if (s.capturesTaken >= EnrollViewModel.MIN_CAPTURES) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurface,
        )

        // The error card is composed only while the state carries a non-null message.
        s.message?.let {
            Spacer(Modifier.height(8.dp))
            Card(modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Text(it, modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            }
        }

        Spacer(Modifier.height(14.dp))

        Button(
            onClick = { vm.capture() },
            enabled = s.consentAccepted && s.engineAvailable && !s.busy &&
                preview != null && s.capturesTaken < EnrollViewModel.MAX_CAPTURES,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) {
            Text(if (s.busy) "Tomando…" else "Tomar captura")
        }
        if (!s.consentAccepted) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Primero toca la casilla de autorización de arriba.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = { vm.finish() },
            enabled = s.consentAccepted && !s.busy && s.capturesTaken >= EnrollViewModel.MIN_CAPTURES,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) {
            Text("Terminar y guardar", fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        OutlinedButton(
            onClick = { vm.probar() },
            enabled = s.engineAvailable && !s.busy && preview != null,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) {
            Text("Probar reconocimiento", fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        // Going back invokes the same onDone used on completion, without calling finish.
        OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Regresar") }
    }
}
