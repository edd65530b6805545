/*
 * Renders a consent screen that shows two agreement documents and requires a tick for each before
 * the user can accept. The composable reads one state object from the view model and picks one of
 * three outcomes: nothing once done is true (after calling onDone), a centered spinner while
 * loading, or the scrollable form. Checkbox changes and the accept button call straight into the
 * view model, which owns all state. The screen keeps nothing of its own beyond the scroll
 * position. DocCard draws one document as a titled card.
 */
package mx.syrora.checador.ui.agreement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import mx.syrora.checador.domain.model.AgreementDoc

@Composable
fun AgreementScreen(
    onDone: () -> Unit,
    model: AgreementViewModel = hiltViewModel(),
) {
    // Every branch below reads from this single snapshot, so the view model alone decides what the
    // screen shows.
    val s by model.state.collectAsStateWithLifecycle()
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background show up when the screen returns.
    // Keyed on done, so onDone runs once when done turns true, not on every recomposition.
    LaunchedEffect(s.done) { if (s.done) onDone() }
    // The effect above is registered before this return, so it still fires. After done turns true
    // the form is not drawn, so accept cannot be pressed again while onDone moves on.
    if (s.done) return

    // While loading, the documents and checkboxes are hidden entirely, so nothing can be ticked or
    // accepted before the texts appear.
    if (s.loading) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { CircularProgressIndicator() }
        return
    }

    // Padding comes before verticalScroll, so the 20 dp margin stays fixed and only the content
    // inside it scrolls, which keeps long document bodies reachable.
    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Antes de empezar", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(
            "Lee y acepta el acuerdo de asistencia y el aviso de privacidad.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )

        // Either document may be null. Its card is then skipped, but the spacers and both
        // checkboxes still appear.
        s.labor?.let { DocCard(it) }
        Spacer(Modifier.height(12.dp))
        s.privacy?.let { DocCard(it) }

        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The box changes only when the view model updates laborChecked in response to
            // toggleLabor.
            Checkbox(checked = s.laborChecked, onCheckedChange = model::toggleLabor)
            Text("He leído y acepto el acuerdo de asistencia", style = MaterialTheme.typography.bodyMedium)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = s.privacyChecked, onCheckedChange = model::togglePrivacy)
            Text("He leído y acepto el aviso de privacidad", style = MaterialTheme.typography.bodyMedium)
        }

        // The error line appears only when error is non-null, between the checkboxes and the
        // button.
        s.error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(16.dp))
        // The button is enabled only when both boxes are ticked and no save is running. For
        // example, with both ticked but busy true it stays disabled, which blocks a second accept
        // while the first is saving.
        Button(
            onClick = model::accept,
            enabled = s.laborChecked && s.privacyChecked && !s.busy,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text(if (s.busy) "Guardando…" else "Aceptar y continuar") }

        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun DocCard(doc: AgreementDoc) {
    // The card has no height limit, so a long body grows the card and the outer scroll handles it.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(doc.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Text(doc.body, style = MaterialTheme.typography.bodySmall)
        }
    }
}
