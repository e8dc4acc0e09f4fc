/*
 * Shows the sheet for one catalogue arm model: its details, its classification scenarios, a
 * catalogue button and an optional ticket button. When armId changes, vm.fetchArmDetail runs. The
 * detail and the classification result are read from the shared view model and used only when
 * their armModelId matches armId, so data left over from another arm never appears under this
 * name. The name argument stands in as the title until a matching detail exists.
 * ficheTicketContext packs the arm, a plain re-evaluation request and a snapshot of the displayed
 * result into the ticket payload.
 */
package fr.pelnerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.time.LocalDate

@Composable
fun FicheScreen(
    vm: AppViewModel,
    armId: Int,
    name: String,
    onBack: () -> Unit,
    onManufrance: () -> Unit,
    onRaiseTicket: ((Map<String, Any?>) -> Unit)?,
) {
    // Keyed on armId, so the fetch runs again only for another arm or when the screen re-enters
    // composition.
    LaunchedEffect(armId) { vm.fetchArmDetail(armId) }
    // Le détail d'une arme précédente n'est pas montré sous ce nom.
    val detail = vm.armDetail?.takeIf { it.armModelId == armId }
    // Only this arm's classification (a classify dropped while another request ran leaves an older one).
    val result = vm.classifyResult?.takeIf { it.armModelId == armId }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Falls back to the passed name while the detail is missing or belongs to another arm.
        Text(detail?.canonicalName ?: name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // The image is drawn only when there is a URL. ContentScale.Fit keeps the whole picture
        // inside the 200 dp band.
        detail?.imageUrl?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = detail.canonicalName,
                modifier = Modifier.fillMaxWidth().height(200.dp),
                contentScale = ContentScale.Fit,
            )
        }
        // Each FicheField hides itself when its value is null or blank, so missing data leaves no
        // empty label.
        if (detail != null) {
            FicheField("Fabricant", detail.manufacturer)
            FicheField("Type", detail.armType)
            FicheField("Mécanisme", detail.mecanisme)
            FicheField("Mode de répétition", detail.modeRepetition)
            FicheField("Catégorie RGA", detail.rgaCategory)
            detail.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            if (detail.variants.isNotEmpty()) {
                Text("Variantes", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                detail.variants.forEach { v ->
                    Text("• " + variantLine(v), style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Spacer(Modifier.height(4.dp))
        // The heading gets " au <date>" only when the result has a non-blank legalDate, formatted
        // by isoDateToFr. Otherwise it stays a plain "Classement".
        Text("Classement" + (result?.legalDate?.takeIf { it.isNotBlank() }?.let { " au ${isoDateToFr(it)}" } ?: ""),
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // The spinner shows only while loading and while no result exists for this arm. A later
        // load therefore does not replace a matching result with the spinner.
        if (vm.loading && result == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text("Classement…")
            }
        }
        // vm.error is shared, so it is shown here whatever request set it.
        vm.error?.let {
            Text("Erreur : $it", color = MaterialTheme.colorScheme.error)
        }
        // When there are no scenarios, the message is shown and RejectedCadresSection still
        // receives the empty list.
        if (result != null) {
            if (result.scenarios.isEmpty()) Text("Aucun scénario de classement.")
            RejectedCadresSection(result.scenarios)
            result.scenarios.forEach { ScenarioCard(it) }
        }

        OutlinedButton(onClick = onManufrance, modifier = Modifier.fillMaxWidth()) {
            Text("Catalogue Manufrance 1900")
        }
        // The button exists only when a callback is supplied. The name sent is the same one shown
        // as the title.
        if (onRaiseTicket != null) {
            SignalerProblemeButton {
                onRaiseTicket(ficheTicketContext(armId, detail?.canonicalName ?: name, result))
            }
        }
    }
}

@Composable
private fun FicheField(label: String, value: String?) {
    // A null or blank value emits nothing at all, not even the label.
    if (value.isNullOrBlank()) return
    Text("$label : $value", style = MaterialTheme.typography.bodyMedium)
}

/** Contexte d'un ticket levé depuis la fiche d'une arme du catalogue. */
private fun ficheTicketContext(armId: Int, name: String, result: ApiClient.ClassifyResult?): Map<String, Any?> {
    // Uses the result's legal date when present, otherwise today's date in ISO form from
    // LocalDate.toString. The re-evaluation and the snapshot both use this same date.
    val date = result?.legalDate?.takeIf { it.isNotBlank() } ?: LocalDate.now().toString()
    // The re-evaluation asks for the plain catalogue arm: empty overrides and hints and a null
    // wizard_kind. arm_model_id is repeated inside reeval so that block stands on its own.
    return mapOf(
        "source" to "fiche",
        "arm_model_id" to armId,
        "arm_model_name" to name,
        "reeval" to mapOf(
            "arm_model_id" to armId,
            "legal_date" to date,
            "overrides" to emptyMap<String, Any?>(),
            "wizard_kind" to null,
            "hints" to emptyMap<String, Any?>(),
        ),
        "snapshot" to ticketSnapshot(result, date),
    )
}
