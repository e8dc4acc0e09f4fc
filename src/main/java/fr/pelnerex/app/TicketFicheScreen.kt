/*
 * Holds two screens built on the view model's ticketFicheResult. TicketFicheScreen only shows a
 * re-evaluation that was started before it opened. TicketCompareScreen starts the re-evaluation
 * itself with the ticket context. It then compares the distinct category labels of the snapshot
 * scenarios with those of the current result. Both sets of scenarios are listed with
 * CompareScenarioCard, which shows a category and its matched rule.
 */
package fr.pelnerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Réévaluation de la fiche d'un ticket (lancée par TicketDetailScreen). */
@Composable
fun TicketFicheScreen(vm: AppViewModel) {
    // Nothing here starts a request; the screen depends on the reevaluateTicket call made before
    // navigating here.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Réévaluation de la fiche", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        if (vm.loading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        vm.error?.let { Text("Erreur : $it", color = MaterialTheme.colorScheme.error) }
        // The stored result is shown whenever it exists, even while the spinner or an error is
        // also shown.
        vm.ticketFicheResult?.let { result ->
            Text(result.armModelName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text("Classement au ${result.legalDate}", style = MaterialTheme.typography.bodySmall)
            RejectedCadresSection(result.scenarios)
            result.scenarios.forEach { ScenarioCard(it) }
        }
    }
}

/** Instantané du ticket (context["snapshot"]) comparé au classement actuel. */
@Composable
fun TicketCompareScreen(vm: AppViewModel, snapshot: Map<String, Any?>) {
    // Tant que la réévaluation n'est pas lancée, un résultat précédent n'est pas montré.
    var started by remember { mutableStateOf(false) }
    // The effect runs once per entry. started flips right after the call, so a result held from an
    // earlier comparison is hidden until this screen has made its own request.
    LaunchedEffect(Unit) { vm.reevaluateTicket(snapshot); started = true }
    // The snapshot parameter is the whole ticket context; snap is its "snapshot" entry.
    val snap = snapshot["snapshot"] as? Map<*, *>
    val before = ticketSnapshotScenarios(snapshot)
    val current = if (started) vm.ticketFicheResult else null

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Comparaison avec l'instantané", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        if (current != null) {
            // The labels are compared as sets, so order and duplicates are ignored. For example,
            // ["B 1°", "C"] against ["C", "B 1°"] counts as unchanged, while ["B 1°"] against ["B
            // 2°"] prints "B 1° → B 2°". An empty side prints "—".
            val was = before.map { ticketCategoryLabel(it["category"], it["sub_category"]) }.distinct()
            val now = current.scenarios.map { ticketCategoryLabel(it.category, it.subCategory) }.distinct()
            if (was.toSet() == now.toSet()) {
                Text("Catégorie inchangée.", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            } else {
                Text(
                    "La catégorie a changé : ${was.joinToString(", ").ifEmpty { "—" }} → ${now.joinToString(", ").ifEmpty { "—" }}",
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }

        // The legal date comes from the snapshot. It shows "—" when there is no snapshot map or it
        // has no legal_date.
        Text("Instantané (date légale ${snap?.get("legal_date") ?: "—"})", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        if (before.isEmpty()) Text("Aucun scénario enregistré.", style = MaterialTheme.typography.bodySmall)
        before.forEach { s ->
            CompareScenarioCard(
                ticketCategoryLabel(s["category"], s["sub_category"]),
                s["matched_rule_id"]?.toString(),
                s["matched_rule_description"]?.toString(),
            )
        }

        // The current legal date is added to the heading only once a result is available.
        Text("Classement actuel${current?.let { " (date légale ${it.legalDate})" } ?: ""}", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        if (vm.loading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        vm.error?.let { Text("Erreur : $it", color = MaterialTheme.colorScheme.error) }
        current?.scenarios?.forEach { s ->
            CompareScenarioCard(ticketCategoryLabel(s.category, s.subCategory), s.matchedRuleId, s.matchedRuleDescription)
        }
    }
}

/**
 * A blank category shows as "—". The rule line joins the id and the description with " — " and is
 * left out only when both are null.
 */
@Composable
private fun CompareScenarioCard(category: String, ruleId: String?, ruleDescription: String?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Catégorie ${category.ifEmpty { "—" }}", fontWeight = FontWeight.Bold)
            if (ruleId != null || ruleDescription != null) {
                Text(
                    listOfNotNull(ruleId, ruleDescription).joinToString(" — "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
