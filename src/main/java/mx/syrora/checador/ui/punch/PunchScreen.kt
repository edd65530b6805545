/*
 * Drives one punch from permission request through face scan, optional off-site photo and
 * biometric signing to a receipt, with the screen drawn entirely from the view model's state and
 * signRequest flows. The phase in state picks what is shown and when the camera starts, while
 * signRequest carries the data the biometric gate signs. The launcher result calls vm.start, the
 * camera feeds frames to vm.onFaceFrame, and the signed outcome goes back through vm.onSigned, so
 * the view model moves the phases and this composable only reacts. One camera preview is held here
 * and reused across phases until the screen leaves composition.
 */
package mx.syrora.checador.ui.punch

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.round
import mx.syrora.checador.data.biometric.BiometricGate
import mx.syrora.checador.domain.model.PunchStatus
import mx.syrora.checador.domain.model.PunchType

/**
 * Flujo de checada:
 *
 *  1. Preflight (permisos de ubicación y cámara).
 *  2. Escaneo facial; al terminar se firma la checada con biometría.
 *  3. Fuera de la geocerca se toma una foto alterna como evidencia del lugar.
 */
@Composable
fun PunchScreen(
    punchTypeWire: String,
    onDone: () -> Unit,
    onRegisterDevice: () -> Unit,
    onEnroll: () -> Unit,
    vm: PunchViewModel = hiltViewModel(),
    gate: BiometricGate,
) {
    // Collected with the lifecycle, so updates pause while the screen is stopped.
    val state by vm.state.collectAsStateWithLifecycle()
    // Kept apart from state so the prompt effect can key on the pending request alone.
    val signRequest by vm.signRequest.collectAsStateWithLifecycle()
    val type = PunchType.from(punchTypeWire)
    // The gate needs a FragmentActivity, so this cast requires that host; any other context throws
    // ClassCastException here.
    val activity = LocalContext.current as FragmentActivity

    // Un único preview de cámara sirve a las dos fases (FaceScan y AlternatePhoto).
    var preview by remember { mutableStateOf<Preview?>(null) }

    // Only the fine-location result reaches vm.start; the camera grant is not passed along.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        vm.start(hasLocation = results[Manifest.permission.ACCESS_FINE_LOCATION] == true)
    }
    // Keyed on Unit, so the permission dialog is launched once each time the screen enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        )
    }

    // La cámara arranca al entrar a FaceScan o AlternatePhoto, si aún no hay preview.
    LaunchedEffect(state.phase) {
        // The preview null check makes entering AlternatePhoto after FaceScan reuse the running
        // camera instead of starting it again.
        if ((state.phase == PunchUiState.Phase.FaceScan ||
                state.phase == PunchUiState.Phase.AlternatePhoto) &&
            preview == null
        ) {
            // getOrNull turns a failed start into a null preview. This effect reruns only when the
            // phase changes, and the photo button stays disabled while preview is null.
            preview = vm.faceCamera.start(activity, vm::onFaceFrame).getOrNull()
        }
    }

    // Soltar la cámara al salir de la pantalla.
    DisposableEffect(Unit) {
        // Stops the camera whatever phase the screen is in when it leaves composition.
        onDispose { vm.faceCamera.stop() }
    }

    // El prompt biométrico se dispara fuera del `when`, con `clientOperationId`
    // como llave: es la identidad de la firma pendiente.
    LaunchedEffect(signRequest?.clientOperationId) {
        // A null request (no pending signature) ends the effect without a prompt.
        val request = signRequest ?: return@LaunchedEffect
        // The effect is keyed on the operation id alone, so a later phase change with the same id
        // does not start it again.
        if (state.phase != PunchUiState.Phase.AwaitingBiometric) return@LaunchedEffect
        // The wire string is passed as received rather than the parsed type, together with the
        // location and mock flag from the request.
        val outcome = gate.signPunch(
            activity = activity,
            clientOperationId = request.clientOperationId,
            punchTypeWire = punchTypeWire,
            deviceTimeEpochMillis = request.deviceTimeMillis,
            latitude = request.latitude,
            longitude = request.longitude,
            accuracyMeters = request.accuracyMeters,
            isMock = request.isMock,
        )
        // The parsed type and the gate's outcome go back to the view model, which decides the next
        // phase.
        vm.onSigned(punchType = type, outcome = outcome)
    }

    // Everything is centred in a padded full-screen column, so each phase below only adds its own
    // rows.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title maps each PunchType to its label; the when has no else, so a new PunchType
        // value fails to compile until it is added here.
        Text(
            text = when (type) {
                PunchType.IN -> "ENTRADA"
                PunchType.OUT -> "SALIDA"
                PunchType.BREAK_START -> "SALIDA A COMER"
                PunchType.BREAK_END -> "REGRESO DE COMER"
            },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(24.dp))

        // Exactly one block is drawn per phase; phases not matched by the earlier branches share
        // the spinner branch further down.
        when (state.phase) {
            // Escaneo facial; fuera de la geocerca se avisa la distancia a la
            // ubicación más cercana.
            PunchUiState.Phase.FaceScan -> {
                Text(
                    text = if (state.offsite) {
                        // When off-site, the distance notice replaces the "look at the camera"
                        // prompt during the face scan.
                        describeOffsite(state.nearestName, state.nearestDistanceMeters)
                    } else {
                        "Mira a la c\u00e1mara para registrar tu checada."
                    },
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(12.dp))
                // factory builds the PreviewView once, and update reruns when preview changes, so
                // a camera that starts after the view exists still gets attached.
                AndroidView(
                    factory = { ctx ->
                        PreviewView(ctx).apply {
                            // FILL_CENTER crops to fill the 340 dp box rather than letterboxing.
                            scaleType = PreviewView.ScaleType.FILL_CENTER
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(340.dp),
                    update = { view -> preview?.setSurfaceProvider(view.surfaceProvider) },
                )
                Spacer(Modifier.height(12.dp))
                // recognizing takes precedence, so an error is shown only once recognition has
                // stopped.
                if (state.recognizing) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(8.dp))
                    Text("Reconociendo…", style = MaterialTheme.typography.bodyLarge)
                } else if (state.faceError != null) {
                    Text(
                        text = state.faceError!!,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Retry hands control back to the view model; the camera keeps running.
                    Button(
                        onClick = vm::retryFace,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                    ) { Text("Reintentar") }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
                        Text("Cancelar")
                    }
                } else {
                    // The live instruction text is shown while no recognition or error is active.
                    Text(
                        text = state.faceInstruction,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The optional warning is drawn in the error colour under the instruction.
                    state.warning?.let { warning ->
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = warning,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
                        Text("Cancelar")
                    }
                }
            }

            // Fuera de la geocerca: foto alterna como evidencia del lugar.
            PunchUiState.Phase.AlternatePhoto -> {
                // Uses the same off-site wording as the face scan, with the generic text when the
                // name or distance is missing.
                Text(
                    text = describeOffsite(state.nearestName, state.nearestDistanceMeters),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(12.dp))
                // This is a separate PreviewView from the FaceScan one, and update attaches the
                // same shared preview to it when the phase switches.
                AndroidView(
                    factory = { ctx ->
                        PreviewView(ctx).apply {
                            scaleType = PreviewView.ScaleType.FILL_CENTER
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(340.dp),
                    update = { view -> preview?.setSurfaceProvider(view.surfaceProvider) },
                )
                Spacer(Modifier.height(12.dp))
                // In this phase recognizing marks the photo upload, hence the different label.
                if (state.recognizing) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(8.dp))
                    Text("Subiendo…", style = MaterialTheme.typography.bodyLarge)
                } else {
                    // Unlike FaceScan, an error here still shows the capture button so the user
                    // can try again at once.
                    state.faceError?.let { error ->
                        Text(
                            text = error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // Enabled only when the camera started, so captureAlternate is never offered
                    // without a live preview.
                    Button(
                        onClick = vm::captureAlternate,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        enabled = preview != null,
                    ) { Text("Tomar foto del lugar") }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
                        Text("Cancelar")
                    }
                }
            }

            // These three phases only wait, showing the view model's message plus any warning.
            PunchUiState.Phase.Preflight,
            PunchUiState.Phase.Submitting,
            PunchUiState.Phase.AwaitingBiometric -> {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                Text(
                    text = state.message,
                    style = MaterialTheme.typography.bodyLarge,
                )
                state.warning?.let { w ->
                    Spacer(Modifier.height(12.dp))
                    Text(w, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
            }

            PunchUiState.Phase.Done -> {
                // The receipt may be null, and every read below is null-safe; a null status falls
                // to "Sin comprobante".
                val r = state.receipt
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            when (r?.status) {
                                PunchStatus.VALID -> "Checada registrada"
                                PunchStatus.PENDING_REVIEW -> "Registrada, a revision de RH"
                                PunchStatus.PENDING_SYNC -> "Guardada sin conexion"
                                PunchStatus.REJECTED -> "Checada rechazada"
                                null -> "Sin comprobante"
                            },
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        r?.folio?.let { Text("Folio $it") }
                        r?.serverTime?.let { Text("Hora oficial: $it") }
                        // == true also covers a null receipt. Inside, r is smart-cast to non-null.
                        // Example: nearestName "Obra A" at 1500.0 m gives "En obra, a 1.5 km de
                        // Obra A", with no distance "En obra, cerca de Obra A", and with no name
                        // just "En obra".
                        if (r?.isOffsite == true) {
                            val where = r.nearestName
                                ?.let { name ->
                                    val meters = r.distanceMeters
                                    if (meters != null) ", a ${formatDistance(meters)} de $name"
                                    else ", cerca de $name"
                                }.orEmpty()
                            Text("En obra$where")
                        } else {
                            // The worksite line appears only for on-site punches, so off-site and
                            // on-site never both print.
                            r?.worksiteName?.let { Text("Centro: $it") }
                        }
                        // A review reason, if any, is shown under the receipt details.
                        r?.reviewReason?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall)
                        }
                        // The view model's warning is shown inside the receipt card, under the
                        // review reason.
                        state.warning?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
                    Text("Listo")
                }
            }

            // The Blocked message is shown in the error colour, followed by whichever remedies
            // apply.
            PunchUiState.Phase.Blocked -> {
                Text(
                    text = state.message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(20.dp))
                // The two flags are checked separately, so both registration buttons can show at
                // once, each above Cerrar.
                if (state.needsKeyRegistration) {
                    Button(onClick = onRegisterDevice, modifier = Modifier.fillMaxWidth()) {
                        Text("Registrar dispositivo")
                    }
                    Spacer(Modifier.height(8.dp))
                }
                if (state.needsEnroll) {
                    Button(onClick = onEnroll, modifier = Modifier.fillMaxWidth()) {
                        Text("Registrar mi rostro para checar")
                    }
                    Spacer(Modifier.height(8.dp))
                }
                OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
                    Text("Cerrar")
                }
            }
        }
    }
}

/** "37 m" bajo 1 km, "1.2 km" desde ahí. */
internal fun formatDistance(meters: Double): String =
    if (meters < 1_000) "${meters.toInt()} m"
    else "${round(meters / 100) / 10} km"

/**
 * Both a name and a distance are needed for the specific message; if either is null the generic
 * "outside company locations" text is used. formatDistance truncates below 1000 m (999.9 gives
 * "999 m") and above that rounds to tenths with ties to even: 1234 becomes 12.34, rounds to 12.0
 * and then 1.2, so "1.2 km"; 1250 gives 12.5, which rounds to 12, so also "1.2 km".
 */
internal fun describeOffsite(nearestName: String?, meters: Double?): String =
    if (nearestName != null && meters != null) {
        "Estas a ${formatDistance(meters)} de $nearestName, fuera de la " +
            "geocerca. Tu foto de rostro queda como evidencia del lugar."
    } else {
        "Estas fuera de las ubicaciones de la empresa. Tu foto de rostro queda " +
            "como evidencia del lugar."
    }
